/*
 * Wires the episode screen to the audio cache service. On connect it stores the service, switches
 * it to the podcast cache file and refreshes cache status, saved progress and download items for
 * the shown track. On disconnect the reference is dropped.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection4 implements ServiceConnection {
    final Podcast12525_Episode episode;

    EpisodeCacheConnection4(Podcast12525_Episode podcast12525_episode) {
        episode = podcast12525_episode;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.audioCache = (AudioCacheService) ((ServiceBinder)ibinder).getService();
        // cacheBound is set before the null check, so it is true even when getService() returned
        // null.
        episode.cacheBound = true;
        if(episode.audioCache != null)
        {
            episode.audioCache.switchCache("Podcast12525_cache.dat");
            if(episode.playlist != null)
            {
                AudioItem audioitem = episode.playlist.getItem(episode.trackIndex);
                if(audioitem != null)
                {
                    episode.updateCacheStatus(audioitem.getUri());
                    boolean notCurrentTrack;
                    // Stored progress is loaded only when this track is not the one the player has
                    // loaded, which includes the case where no player is bound.
                    if(episode.audioService == null || !(episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex))
                        notCurrentTrack = true;
                    else
                        notCurrentTrack = false;
                    if(notCurrentTrack)
                        episode.updateProgressFor(audioitem.getUri());
                }
                // Download items are updated even when the track index has no item.
                episode.updateDownloadItems();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        episode.cacheBound = false;
        episode.audioCache = null;
    }
}
