package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles connection with the cache service.
 */
final class EpisodeCacheConnection2 implements ServiceConnection {

    /**
     * Instance of the parent activity.
     */
    final Podcast12522_Episode episode;

    /**
     * Initializes parent activity.
     */
    EpisodeCacheConnection2(Podcast12522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Get cache object.
        ServiceBinder binder = (ServiceBinder) service;
        episode.audioCache = (AudioCacheService) binder.getService();
        // Set before the null check, so it is true even when the binder returned no service.
        episode.cacheBound = true;

        if (episode.audioCache != null) {
            // Switch to the correct Cache.
            episode.audioCache.switchCache("Podcast12522_cache.dat");

            // Check current item status.
            if (episode.playlist != null) {
                // A null item skips the status and position updates, but the download menu is
                // still refreshed.
                AudioItem item = episode.playlist.getItem(episode.trackIndex);

                if (item != null) {
                    // Update cache status.
                    episode.updateCacheStatus(item.getUri());
                    if (episode.audioService != null) {
                        // If the playback service's playlist is the current playlist and
                        // the media playlist index is the current media item.
                        boolean samePlaylist = episode.playlist != null &&
                            episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());

                        boolean sameItem = samePlaylist &&
                            episode.audioService.getTrackIndex() == episode.trackIndex;

                        // The saved position is restored only when the service is not on this
                        // track; otherwise the live position from the service wins.
                        if (!(samePlaylist && sameItem)) {
                            episode.restoreSeekPosition(item.getUri());
                        }
                    } else {
                        episode.restoreSeekPosition(item.getUri());
                    }
                }

                // Enable/disable the download button according to playlist item cache status.
                episode.updateDownloadMenu();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Set cache state to unbound.
        episode.cacheBound = false;
        // Cleared so that later code sees null and skips cache calls.
        episode.audioCache = null;
    }
}
