/*
 * Connects the Podcast12514 activity to the audio playback service and settles which playlist they
 * share. It then starts a CacheRefreshTask and plays the first track if a sync was pending. The
 * options menu is rebuilt on every connect.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastPlaylistConnection implements ServiceConnection {

    PodcastPlaylistConnection(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        podcast.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        podcast.serviceBound = true;
        // Without both a playlist and a service, only the bound flag and the menu are updated.
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist playlist = podcast.audioService.getPlaylist();
            // An empty service takes this activity's playlist, a matching one is adopted and given
            // to the adapter, and a different non-empty one is left in place.
            if (playlist == null || playlist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.refresh();
                // Play on load follows the static downloadEnabled setting.
                podcast.audioService.setPlayOnLoad(Podcast12514.downloadEnabled);
            } else
            if (podcast.playlist.isSamePlaylist(playlist)) {
                podcast.playlist = playlist;
                podcast.audioService.refresh();
                podcast.audioService.setPlayOnLoad(Podcast12514.downloadEnabled);
                PlaylistAdapter playlistadapter = (PlaylistAdapter) podcast.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(podcast.playlist);
            }
            // The cache reconciliation runs in all three playlist cases.
            podcast.cacheLoadTask = new CacheRefreshTask(podcast);
            podcast.cacheLoadTask.execute();
            // A pending sync plays track 0 once and clears the flag, so a later reconnect does not
            // start it again.
            if (podcast.listSyncPending) {
                podcast.playTrack(0);
                podcast.listSyncPending = false;
            }
        }
        // Runs even when the playlist or the service is null.
        podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.serviceBound = false;
    }

    final Podcast12514 podcast;
}
