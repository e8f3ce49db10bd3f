/*
 * Wires the podcast screen to the audio cache service. On connect it stores the service, switches
 * it to this podcast's cache file and sets play-on-load when the player already holds this
 * playlist. It then gives the list adapter the service as its status source and starts a
 * CacheSyncTask2. On disconnect it clears the bound flag, the playback listener and the adapter's
 * status source.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
    final Podcast12525 podcast;

    CacheServiceConnection6(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        podcast.audioCacheService = cacheService;
        podcast.audioCacheBound = true;
        // The cache is switched before the sync task starts, so the task reads entries from this
        // file.
        podcast.audioCacheService.switchCache("Podcast12525_cache.dat");
        podcast.getShuffleMode();
        if (podcast.audioService != null && podcast.playlist != null) {
            boolean samePlaylist;
            if (podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {
                samePlaylist = true;
            } else {
                samePlaylist = false;
            }
            // setPlayOnLoad is set only for a matching playlist; otherwise the player is left as
            // it is.
            if (samePlaylist) {
                podcast.audioService.setPlayOnLoad(true);
            }
        }

        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(podcast.audioCacheService);
        }

        (podcast.cacheLoadTask = new CacheSyncTask2(podcast)).execute();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.audioCacheBound = false;
        podcast.playbackListener = null;
        podcast.getShuffleMode();
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(null);
        }
    }
}
