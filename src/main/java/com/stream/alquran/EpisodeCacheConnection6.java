/*
 * On binding, stores the cache service on the episode, selects the Podcast12528_cache.dat cache
 * and shows the current track's status. It then restores the track's saved seek position unless
 * the playback service is on this same playlist and track, and finally refreshes the download
 * items. On disconnect it clears the reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Manages the connection to the audio cache service and loads
 * initial download/streaming status for the current track.
 */
class EpisodeCacheConnection6 implements ServiceConnection {

    final Podcast12528_Episode episode;

    EpisodeCacheConnection6(Podcast12528_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        episode.cacheBoundFlag = true;

        if (episode.cacheService != null) {
            // The cache is switched before any read, so refreshStatus and restoreSeekPosition both
            // read from this file.
            episode.cacheService.switchCache("Podcast12528_cache.dat");

            if (episode.playlist != null) {
                AudioItem currentItem = episode.playlist.getItem(episode.currentTrackIndex);
                if (currentItem != null) {
                    episode.refreshStatus(currentItem.getUri());

                    if (episode.audioService != null) {
                        boolean isCurrentlyPlaying =
                            episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) &&
                            episode.audioService.getTrackIndex() == episode.currentTrackIndex;

                        // The saved position is skipped only when the service is on the same
                        // playlist at the same index. A different track, or no service at all,
                        // restores it.
                        if (!isCurrentlyPlaying) {
                            episode.restoreSeekPosition(currentItem.getUri());
                        }
                    } else {
                        episode.restoreSeekPosition(currentItem.getUri());
                    }
                }

                // This runs even when the current track index yields no item.
                episode.updateDownloadItems();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        episode.cacheBoundFlag = false;
        episode.cacheService = null;
    }
}
