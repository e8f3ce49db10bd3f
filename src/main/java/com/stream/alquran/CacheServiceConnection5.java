package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects to the cache service.
 */
final class CacheServiceConnection5 implements ServiceConnection {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Keeps reference to the parent activity.
     */
    CacheServiceConnection5(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * Lets activity know that service state has changed.
     */
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        // Get the local service instance.
        ServiceBinder binder = (ServiceBinder) service;
        // No null check: switchCache below assumes the binder returned a service.
        podcast.audioCacheService = (AudioCacheService) binder.getService();
        podcast.cacheServiceBound = true;

        // Switch to the correct Cache.
        podcast.audioCacheService.switchCache("Podcast12523_cache.dat");
        // If the service plays this playlist, pass the flag to it.
        if (podcast.audioService != null && podcast.playlist != null &&
                podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {
            // Caching is enabled only when the service plays this activity's playlist.
            podcast.audioService.setPlayOnLoad(true);
        }

        // Update the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        // The adapter reads item statuses from the cache service from now on.
        if (adapter != null) {
            // Lets adapter know that service state has changed.
            adapter.setStatusSource(podcast.audioCacheService);
        }

        // Synchronize the state after connecting to both services. Initially,
        // it is not possible to guarantee which service will start first.
        (podcast.cacheLoadTask = new CacheSyncTask(podcast)).execute();
    }

    /**
     * Lets activity know that service state has changed.
     */
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Set service state to unbound.
        podcast.cacheServiceBound = false;

        // Reset cache action state.
        podcast.playlistListener = null;

        // Update the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        // A null source stops the adapter from reading a disconnected service.
        if (adapter != null) {
            // Lets adapter know that service state has changed.
            adapter.setStatusSource(null);
        }
    }

}
