/*
 * Refreshes the episode screen's cache-state display and download menu items. Live playback wins:
 * PLAYING or PAUSED from the audio service is shown first. Only when the service is neither
 * playing nor paused, or is absent, is the stored state for the current uri loaded from the cache.
 */
package com.stream.alquran;

final class EpisodeStateRunnable implements Runnable {
	final Podcast12520_Episode$AudioCacheServiceReceiver receiver;

	EpisodeStateRunnable(final Podcast12520_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
	}

	@Override
	public final void run() {
            if (this.receiver.activity.audioService != null) {
                if (this.receiver.activity.audioService.isPlaying()) {
                    Podcast12520_Episode.showCacheState(this.receiver.activity, CacheState.PLAYING);
                } else if (this.receiver.activity.audioService.isPaused()) {
                    Podcast12520_Episode.showCacheState(this.receiver.activity, CacheState.PAUSED);
                } else if (this.receiver.activity.audioCache != null) {
                    Podcast12520_Episode.showCacheState(this.receiver.activity, this.receiver.activity.audioCache.loadItem(this.receiver.activity.getCurrentUri()));
                }
            } else if (this.receiver.activity.audioCache != null) {
                Podcast12520_Episode.showCacheState(this.receiver.activity, this.receiver.activity.audioCache.loadItem(this.receiver.activity.getCurrentUri()));
            }

            // Menu items are updated on every run, even when no state could be shown.
            this.receiver.activity.updateDownloadMenuItems();
	}
}
