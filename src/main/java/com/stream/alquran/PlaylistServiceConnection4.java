/*
 * On binding to the audio player service, the podcast screen stores it, reconciles playlists and
 * starts a CacheSyncTask2. If a start was pending, it also plays the first track. The options menu
 * is rebuilt in every case.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection4 implements ServiceConnection {
    final Podcast12525 podcast;

    PlaylistServiceConnection4(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        AudioService service = (AudioService) ((ServiceBinder) ibinder).getService();
        podcast.audioService = service;
        podcast.serviceBound = true;
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist playlist = podcast.audioService.getPlaylist();
            // An empty player takes this playlist, while a matching one is adopted from the player
            // and pushed into the list adapter; both send the shuffle mode. A different, non-empty
            // player playlist is left alone.
            if (playlist == null || playlist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.refresh();
                podcast.audioService.setShuffleMode(podcast.getShuffleMode());
            } else if (podcast.playlist.isSamePlaylist(playlist)) {
                podcast.playlist = playlist;
                podcast.audioService.refresh();
                podcast.audioService.setShuffleMode(podcast.getShuffleMode());
                podcast.getShuffleMode();
                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            podcast.getShuffleMode();
            (podcast.cacheLoadTask = new CacheSyncTask2(podcast)).execute();
            // The pending playback check runs only here, once the service is bound and a playlist
            // exists: it starts the first track once.
            if (podcast.pendingPlaylistSync) {
                podcast.playTrack(0);
                podcast.pendingPlaylistSync = false;
            }
        }
        // Runs even when no playlist is set or the service is null.
        podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.serviceBound = false;
    }
}
