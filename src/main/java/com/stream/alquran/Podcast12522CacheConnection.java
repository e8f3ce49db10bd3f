/*
 * On connect it stores the cache service and switches it to this screen's cache file. It lets the
 * player play on load when it holds the same playlist, points the adapter's row status at the
 * service and runs a cache refresh task. On disconnect it clears the bound flag and
 * playlistListener and detaches the adapter from the service.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12522 list to the cache service, its own cache file and the adapter's status
 * source; the player caches only while it holds this playlist.
 */
final class Podcast12522CacheConnection implements ServiceConnection {
    final Podcast12522 podcast;

    Podcast12522CacheConnection(Podcast12522 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        podcast.cacheServiceBound = true;
        // The cache file is switched before the refresh task is started.
        podcast.cacheService.switchCache("Podcast12522_cache.dat");
        // Unlike the audio connection, this passes true rather than showDownloadOptions, and only
        // when the player's playlist matches this screen's.
        if (podcast.audioService != null && podcast.playlist != null
                && podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist()))
            podcast.audioService.setPlayOnLoad(true);
        PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
        if (adapter != null)
            adapter.setStatusSource(podcast.cacheService);
        (podcast.infoTask = new CacheRefreshTask5(podcast)).execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.cacheServiceBound = false;
        podcast.playlistListener = null;
        PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
        // The cast gives the null argument an explicit parameter type.
        if (adapter != null)
            adapter.setStatusSource((CacheManager)null);
    }
}
