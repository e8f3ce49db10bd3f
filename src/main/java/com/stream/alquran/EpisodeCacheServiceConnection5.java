/*
 * Binds the episode screen to the audio cache service. On connect, it stores the service, switches
 * it to the "Podcast12534_cache.dat" cache, shows the status of the episode's current track and,
 * unless the audio service is on that same track, loads its saved progress from the cache; it then
 * refreshes the download menu items. On disconnect, it clears the reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection5 implements ServiceConnection {

    final Podcast12534_Episode episode;

    EpisodeCacheServiceConnection5 (Podcast12534_Episode episode) {
        this.episode = episode;
    }

    public final void onServiceConnected(ComponentName component, IBinder binder) {

        this.episode.audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
        this.episode.audioCacheBound = true;

        if (this.episode.audioCacheService != null) {

            this.episode.audioCacheService.switchCache("Podcast12534_cache.dat");

            if (this.episode.playlist != null) {

                AudioItem mediaItem = this.episode.playlist.getItem(this.episode.trackIndex);

                if (mediaItem != null) {
                    this.episode.updateStatus(mediaItem.getUri());

                    if (this.episode.audioService != null) {

                        boolean matchingTrack = false;

                        if (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()))
                            if (this.episode.audioService.getTrackIndex() == this.episode.trackIndex)
                                matchingTrack = true;

                        // When the audio service is on this playlist at this track index, cached
                        // progress is not loaded.
                        if (matchingTrack == false)
                            this.episode.updateProgressFromCache(mediaItem.getUri());

                    } else
                        this.episode.updateProgressFromCache(mediaItem.getUri());
                }

                // Runs whenever a playlist exists, even if no item was found at trackIndex.
                this.episode.updateDownloadMenuItems();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName component) {

        this.episode.audioCacheBound = false;
        this.episode.audioCacheService = null;
    }
}
