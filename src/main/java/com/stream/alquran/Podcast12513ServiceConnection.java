/*
 * Implements the connection callbacks that store a bound AudioService on the Podcast12513 list and
 * clear it again when the link drops. onServiceConnected first records the service and the bound
 * flags, then settles which playlist the service holds, and only then refreshes the list and the
 * options menu.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12513 list to AudioService: hands the service this screen's playlist (or adopts
 * the service's matching one) and fills the list, which may start a pending first track.
 */
final class Podcast12513ServiceConnection implements ServiceConnection {

    Podcast12513ServiceConnection(Podcast12513 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so any other binder type throws ClassCastException
        // here.
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.serviceBound = true;
        podcast.bindingInProgress = false;
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist servicePlaylist = podcast.audioService.getPlaylist();
            // A missing or empty service playlist is replaced. A different non-empty one is left
            // as it is, and only the list is refreshed.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.refresh();
            } else if (podcast.playlist.isSamePlaylist(servicePlaylist)) {
                podcast.updateServicePlaylist(podcast.playlist);
            }
            podcast.populateList(podcast.getListView());
        }
        // Runs even without a playlist, so the menu reflects the newly bound service.
        podcast.invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        podcast.serviceBound = false;
        podcast.audioService = null;
    }

    final Podcast12513 podcast;
}
