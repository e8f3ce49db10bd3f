package com.stream.alquran;

    /**
     * A playing or paused player sets the cache state. Otherwise the stored state for the current
     * key is loaded.
     */
    final class EpisodeCacheStateRunnable implements Runnable {
		final Podcast12518_Episode.AudioCacheServiceReceiver receiver;
		
		EpisodeCacheStateRunnable(Podcast12518_Episode.AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}
		
		@Override
		public void run() {
			if (receiver.episode.audioService != null) {
				if (receiver.episode.audioService.isPlaying()) {
					receiver.episode.newCacheState(CacheState.PLAYING);
				} else if (receiver.episode.audioService.isPaused()) {
					receiver.episode.newCacheState(CacheState.PAUSED);
				} else {
					if (receiver.episode.audioCacheService != null) {
						receiver.episode.newCacheState(receiver.episode.audioCacheService.loadItem(receiver.episode.currentKey()));
					}
				}
			} else {
				if (receiver.episode.audioCacheService != null) {
					receiver.episode.newCacheState(receiver.episode.audioCacheService.loadItem(receiver.episode.currentKey()));
				}
			}
			// Runs even when neither service is bound and the state was not changed.
			receiver.episode.refreshState();
		}
	}
