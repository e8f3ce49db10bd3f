/*
 * Handles the AudioCacheService binding for Podcast12534. On connect it stores the service,
 * selects this screen's cache file, may set play-on-load, hands the service to the adapter and
 * starts a CacheSyncTask4. On disconnect it clears the flag, the reference and the adapter's
 * source. PodcastAudioServiceConnection writes the same screen fields and also starts a
 * CacheSyncTask4.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast list screen to AudioCacheService and makes the adapter read item status from
 * it.
 */
final class PodcastAudioCacheConnection implements ServiceConnection {

    final Podcast12534 podcast;

    PodcastAudioCacheConnection (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    // following function is called once the activity is bound to the cache service
    public final void onServiceConnected(ComponentName component, IBinder binder) {

        // The cast assumes a ServiceBinder that holds an AudioCacheService; any other binder
        // throws ClassCastException.
        this.podcast.audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
        this.podcast.cacheServiceBound = true;
        // Selects this screen's cache file before any cache state is read below.
        this.podcast.audioCacheService.switchCache("Podcast12534_cache.dat");

        // setPlaying(true) is applied only when the service's playlist is this screen's playlist.
        if (this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist()))
            this.podcast.audioService.setPlayOnLoad(true);

        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();

        if (adapter != null)
            adapter.setStatusSource(this.podcast.audioCacheService);

        // A new task is made on each connect, and the previous cacheLoadTask reference is
        // overwritten without being cancelled.
        this.podcast.cacheLoadTask = new CacheSyncTask4(this.podcast);
        this.podcast.cacheLoadTask.execute();
    }

    // following function is called when the connection to the cache service is lost
    public final void onServiceDisconnected(ComponentName component) {

        // The flag is cleared first, so checks of cacheServiceBound see the loss before the
        // reference goes.
        this.podcast.cacheServiceBound = false;
        this.podcast.audioCacheService = null;

        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();

        // Clearing the status source stops the rows from querying a service that is gone.
        if (adapter != null)
            adapter.setStatusSource(null);
    }
}
