/*
 * Recomputes the episode status text and then the menu. A playing or paused player decides the
 * status; otherwise the cache service's stored state for the current URI is shown. The status is
 * left unchanged when neither applies.
 */
package com.stream.alquran;

    final class EpisodeCacheStateRunnable implements Runnable {
		final Podcast12518_Episode$AudioCacheServiceReceiver receiver;
		
		EpisodeCacheStateRunnable(Podcast12518_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}
		
		@Override
		public void run() {
			if (receiver.episode.m_service != null) {
				if (receiver.episode.m_service.isPlaying()) {
					receiver.episode.setStatusText(CacheState.PLAYING);
				} else if (receiver.episode.m_service.isPaused()) {
					receiver.episode.setStatusText(CacheState.PAUSED);
				} else {
					// The player is neither playing nor paused, so the cached state of the current
					// item decides; this is skipped when the cache service is unbound.
					if (receiver.episode.audioCacheService != null) {
						receiver.episode.setStatusText(receiver.episode.audioCacheService.loadItem(receiver.episode.getCurrentUri()));
					}
				}
			} else {
				if (receiver.episode.audioCacheService != null) {
					receiver.episode.setStatusText(receiver.episode.audioCacheService.loadItem(receiver.episode.getCurrentUri()));
				}
			}
			// Runs on every path, so the menu items are updated even when no status was set.
			receiver.episode.updateMenuItems();
		}
	}
