/*
 * Binds the audio cache service to the single-episode screen. On connect it selects the cache file
 * and refreshes the cache status of the track at trackIndex. It then restores that track's saved
 * progress unless the audio service is on that very track, and updates the download menu items. On
 * disconnect it drops the service reference.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection4 implements ServiceConnection {
	final Podcast12520_Episode episode;

	EpisodeCacheServiceConnection4(final Podcast12520_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
            this.episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            this.episode.cacheServiceBound = true;

            // Nothing below runs when the binder yields no service.
            if (this.episode.audioCache != null) {
                this.episode.audioCache.switchCache("Podcast12520_cache.dat");

                if (this.episode.playlist != null) {
                    AudioItem audioItem = this.episode.playlist.getItem(this.episode.trackIndex);

                    if (audioItem != null) {
                        this.episode.updateCacheStatus(audioItem.getUri());

                        if (this.episode.audioService != null) {
                            boolean onSamePlaylist = this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist());
                            // Saved progress is skipped only when the service holds this playlist
                            // and sits on this track, since the live position then drives the seek
                            // bar.
                            boolean onSameTrack = onSamePlaylist && this.episode.audioService.getTrackIndex() == this.episode.trackIndex;

                            if (!onSameTrack) {
                                this.episode.updateCachedProgress(audioItem.getUri());
                            }
                        } else {
                            this.episode.updateCachedProgress(audioItem.getUri());
                        }
                    }

                    // Menu items are refreshed even when no item exists at trackIndex.
                    this.episode.updateDownloadMenuItems();
                }
            }
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
            this.episode.cacheServiceBound = false;
            this.episode.audioCache = null;
	}
}
