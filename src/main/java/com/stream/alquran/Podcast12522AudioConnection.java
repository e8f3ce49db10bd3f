/*
 * On connect it stores the service and sets serviceBound, then reconciles playlists. Both adopting
 * branches call refresh and setPlayOnLoad with the static showDownloadOptions flag. Whenever a
 * playlist exists, a new CacheRefreshTask5 is stored in infoTask and run, and a pending playback
 * check rebinds the list adapter. The options menu is rebuilt in every case.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12522 list to AudioService: an idle service takes this playlist, a service on
 * the same playlist lends its instance to the screen and the adapter; a different non-empty one
 * is left alone. A playback check held back for the service runs now.
 */
final class Podcast12522AudioConnection implements ServiceConnection {
    final Podcast12522 podcast;

    Podcast12522AudioConnection(Podcast12522 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService, or the cast throws
        // ClassCastException.
        podcast.audioService = (AudioService)((ServiceBinder)service).getService();
        podcast.serviceBound = true;
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist running = podcast.audioService.getPlaylist();
            if (running == null || running.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.refresh();
                podcast.audioService.setPlayOnLoad(Podcast12522.showDownloadOptions);
            } else if (podcast.playlist.isSamePlaylist(running)) {
                podcast.playlist = running;
                podcast.audioService.refresh();
                podcast.audioService.setPlayOnLoad(Podcast12522.showDownloadOptions);
                // Only the adopting branch repoints the adapter, because only there does the
                // screen's playlist object change.
                PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(running);
            }
            (podcast.infoTask = new CacheRefreshTask5(podcast)).execute();
            // bindListAdapter runs after infoTask is started, and only while the flag asks for a
            // check.
            if (podcast.pendingPlaybackCheck)
                podcast.bindListAdapter(podcast.getListView());
        }
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag drops; audioService still refers to the old service.
        podcast.serviceBound = false;
    }
}
