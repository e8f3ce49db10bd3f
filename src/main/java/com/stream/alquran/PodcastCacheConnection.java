/*
 * Connects the Podcast12514 activity to the audio cache service. On connect it stores the service,
 * selects this activity's cache file, attaches the service to the list adapter as its status
 * source and starts a CacheRefreshTask. On disconnect it clears the bound flag and
 * playlistListener and detaches the adapter.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection implements ServiceConnection {

    PodcastCacheConnection(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.switchCache("Podcast12514_cache.dat");
        // When the playback service already holds this activity's playlist, it is told to play on
        // load.
        if (podcast.audioService != null && podcast.playlist != null && podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist()))
            podcast.audioService.setPlayOnLoad(true);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) podcast.getListAdapter();
        if (playlistadapter != null)
            playlistadapter.setStatusSource(podcast.audioCacheService);
        // The cache file is selected before this task starts, so it reconciles against this
        // activity's records.
        podcast.cacheLoadTask = new CacheRefreshTask(podcast);
        podcast.cacheLoadTask.execute();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.audioCacheBound = false;
        podcast.playlistListener = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter) podcast.getListAdapter();
        if (playlistadapter != null)
            playlistadapter.setStatusSource(null);
    }

    final Podcast12514 podcast;
}
