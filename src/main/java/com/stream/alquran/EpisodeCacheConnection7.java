/*
 * Ties the episode screen to the audio cache service. On connect it stores the service and sets
 * the bound flag. It then switches the service to the cache file named below, shows the cache
 * status of the current track, and calls updateProgressFor unless the audio service is already on
 * that track. On disconnect it clears the flag and the reference, which other code checks before
 * using the cache.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    /**
     * Updates the activity when the audio cache service is bound and unbound.
     */
    final class EpisodeCacheConnection7 implements ServiceConnection {

        final Podcast12529_Episode episode;
        
        /**
         * Instantiates a new activity service connection.
         */
        EpisodeCacheConnection7(final Podcast12529_Episode episode) {
            this.episode = episode;
        }
        
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.cacheServiceBound = true;
            
            // tell the service to use the app-specific cache.
            if (episode.audioCache != null) {
                // Switched before any lookup, so the status and progress below come from this
                // cache file.
                episode.audioCache.switchCache("Podcast12529_cache.dat");
                
                // show the correct data for the current uri.
                if (episode.playlist != null) {
                    // currentTrack indexes the episode's own playlist; a null item skips status
                    // and progress, but the menu is still updated.
                    final AudioItem item = episode.playlist.getItem(episode.currentTrack);
                    
                    if (item != null) {
                        episode.updateCacheStatus(item.getUri());
                        
                        if (episode.audioService != null) {
                            final String currentUri = item.getUri();
                            boolean updateProgress = true;
                            
                            final Playlist svcList = episode.audioService.getPlaylist();
                            
                            // the service is already playing this track.
                            if (episode.playlist.isSamePlaylist(svcList)
                                    && (episode.audioService.getTrackIndex() == episode.currentTrack)) {
                                // Example: the service holds the same list, its track index is 4
                                // and currentTrack is 4, so updateProgressFor is skipped for this
                                // track.
                                updateProgress = false;
                            }
                            
                            if (updateProgress) {
                                episode.updateProgressFor(currentUri);
                            }
                        }
                        
                        else {
                            // With no audio service bound, updateProgressFor always runs for the
                            // current item.
                            episode.updateProgressFor(item.getUri());
                        }
                    }
                    
                    episode.updateMenuItems();
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            episode.cacheServiceBound = false;
            episode.audioCache = null;
        }
    }
