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

        Podcast12523.getRepeatModeValue();
        // If the service plays this playlist, pass the flag to it.
        if (podcast.audioService != null && podcast.playlist != null &&
                podcast.playlist.matches(podcast.audioService.getPlaylist())) {
            // Repeat mode is set only when the service plays this activity's playlist.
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
        Podcast12523.syncPlaybackState(podcast);
    }

    /**
     * Lets activity know that service state has changed.
     */
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Set service state to unbound.
        podcast.cacheServiceBound = false;

        // Reset cache action state.
        Podcast12523.resetCacheState(podcast);

        Podcast12523.getRepeatModeValue();

        // Update the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        // A null source stops the adapter from reading a disconnected service.
        if (adapter != null) {
            // Lets adapter know that service state has changed.
            adapter.setStatusSource((CacheManager) null);
        }
    }

}
