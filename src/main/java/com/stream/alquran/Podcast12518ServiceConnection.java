/*
 * Binds the Podcast12518 list screen to the audio service. On connect it stores the service, sets
 * serviceBound and clears serviceStarting, then reconciles playlists: an idle service takes the
 * screen's list, a matching service lends its own list to the screen, and a different one is left
 * alone. With any playlist it then starts cache cleanup and rebinds the list view. The options
 * menu is rebuilt last, whether or not a playlist exists.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, gives the player this Podcast12518 screen's playlist, or adopts the player's matching
 * playlist, then refreshes the list (which may start a pending first track).
 */
final class Podcast12518ServiceConnection implements ServiceConnection {
    final Podcast12518 podcast;

    Podcast12518ServiceConnection(Podcast12518 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService; any other binder throws
        // ClassCastException here.
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.serviceBound = true;
        podcast.serviceStarting = false;

        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist servicePlaylist = podcast.audioService.getPlaylist();

            // A null playlist and an empty one both count as an idle service.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.refresh();
            } else if (podcast.playlist.isSamePlaylist(servicePlaylist)) {
                // Adopts the player's object and points the adapter at it, so the list shows the
                // live playlist.
                podcast.playlist = servicePlaylist;
                podcast.audioService.refresh();
            }
            podcast.startCacheCleanup();
            // Attaches the playlist to the list; a pending first track starts here.
            podcast.updateListView(podcast.getListView());
        }
        podcast.invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared; audioService keeps pointing at the old service.
        podcast.serviceBound = false;
    }
}
