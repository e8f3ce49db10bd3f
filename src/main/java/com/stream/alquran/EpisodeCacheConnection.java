/*
 * Connects the Podcast12514_Episode screen to the audio cache service. On connect it stores the
 * service, selects this screen's cache file, then updates the cache status, the seek position from
 * cache and the download controls for the track at currentTrack. On disconnect it clears the
 * reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection implements ServiceConnection {

    EpisodeCacheConnection(Podcast12514_Episode podcast12514_episode) {
        super();
        episode = podcast12514_episode;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.audioCache = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        // cacheServiceBound is set even when getService returned null, while everything after it
        // is skipped in that case.
        episode.cacheServiceBound = true;
        if (episode.audioCache != null) {
            // The cache file is selected first, so the status and position read below come from
            // this screen's records.
            episode.audioCache.switchCache("Podcast12514_cache.dat");
            if (episode.playlist != null) {
                AudioItem audioitem = episode.playlist.getItem(episode.currentTrack);
                if (audioitem != null) {
                    episode.updateCacheStatus(audioitem.getUri());
                    if (episode.audioService != null) {
                        // The seek position is taken from cache only when the playback service is
                        // not on this same track of this same playlist; when it is, the cached
                        // position is not applied.
                        boolean playingThisTrack;
                        if (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack)
                            playingThisTrack = true;
                        else
                            playingThisTrack = false;
                        if (!playingThisTrack)
                            episode.updateSeekFromCache(audioitem.getUri());
                    } else
                    {
                        episode.updateSeekFromCache(audioitem.getUri());
                    }
                }
                // Runs whenever a playlist exists, even when currentTrack yields no item.
                episode.updateDownloadControls();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        episode.cacheServiceBound = false;
        episode.audioCache = null;
    }

    final Podcast12514_Episode episode;
}
