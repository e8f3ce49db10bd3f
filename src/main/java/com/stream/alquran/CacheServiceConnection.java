/*
 * Binds the episode screen to AudioCacheService. On connect it stores the service and switches it
 * to the Podcast12537_cache.dat cache. It then refreshes the status for the current track,
 * restores saved progress and updates the menu items. On disconnect it clears both fields.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
    final Podcast12537_Episode 				episode;

    CacheServiceConnection(Podcast12537_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioCacheBound = false;
        episode.audioCache = null;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        episode.audioCache = ((ServiceBinder<AudioCacheService>)service).getService();
        episode.audioCacheBound = true;

        if (episode.audioCache != null) {
            // switchCache runs before any lookup, so updateStatusFor and restoreProgress read the
            // selected cache file.
            episode.audioCache.switchCache("Podcast12537_cache.dat");

            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.trackIndex);
                
                if (item != null) {
                    episode.updateStatusFor(item.getUri());

                    if (episode.audioService != null) {
                        boolean samePlaylist = episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
                        // Saved progress is restored only when no audio service is bound, or when
                        // the service is on a different playlist or track index than this screen.
                        boolean samePlayingIndex = samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex;
                        
                        if (!samePlayingIndex)
                            episode.restoreProgress(item.getUri());
                    }
                    else
                        episode.restoreProgress(item.getUri());
                }
                
                episode.updateMenuItems();
            }
        }
    }
}
