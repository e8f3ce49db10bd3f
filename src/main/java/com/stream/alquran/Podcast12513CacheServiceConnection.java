/*
 * Wires AudioCacheService into the Podcast12513 screen when binding completes and unwinds it on
 * disconnect. It keeps the screen's bound and binding flags in step, and binding is cleared in
 * both callbacks.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12513 list to AudioCacheService and gives it to the list adapter as status
 * source. Disconnecting undoes both.
 */
final class Podcast12513CacheServiceConnection implements ServiceConnection {

    Podcast12513CacheServiceConnection(Podcast12513 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder, and its service must be an AudioCacheService.
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheBinding = false;
        // Chooses this screen's cache file before the adapter starts reading states from the
        // service.
        podcast.audioCacheService.switchCache("Podcast12513_cache.dat");
        // Cache use is switched on only when the service plays this screen's playlist.
        if (podcast.audioService != null && podcast.playlist != null
                && podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {
            podcast.audioService.setPlayOnLoad(true);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(podcast.audioCacheService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        podcast.audioCacheBound = false;
        podcast.audioCacheBinding = false;
        // Cleared so that Podcast12513CacheTask's null check skips its work while the service is
        // unbound.
        podcast.audioCacheService = null;
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            // The cast picks the setStatusSource overload that takes a CacheManager.
            adapter.setStatusSource((CacheManager) null);
        }
    }

    final Podcast12513 podcast;
}
