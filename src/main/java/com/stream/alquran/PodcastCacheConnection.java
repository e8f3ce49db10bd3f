package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast list to AudioCacheService and attaches it to the adapter as status source.
 */
final class PodcastCacheConnection implements ServiceConnection {

    PodcastCacheConnection(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        podcast.cacheServiceBound = true;
        // No null check here, so a null service throws.
        podcast.audioCacheService.switchCache("Podcast12514_cache.dat");
        Podcast12514.access$4000();
        // Cache use is switched on only when the service plays this screen's playlist.
        if (podcast.audioService != null && podcast.playlist != null && podcast.playlist.isSameAs(podcast.audioService.getPlaylist()))
            podcast.audioService.setUseCache(true);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) podcast.getListAdapter();
        if (playlistadapter != null)
            playlistadapter.setStatusSource(podcast.audioCacheService);
        Podcast12514.access$5900(podcast);
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.cacheServiceBound = false;
        Podcast12514.access$6700(podcast);
        Podcast12514.access$4000();
        PlaylistAdapter playlistadapter = (PlaylistAdapter) podcast.getListAdapter();
        if (playlistadapter != null)
            playlistadapter.setStatusSource((CacheStatusProvider) null);
    }

    final Podcast12514 podcast;
}
