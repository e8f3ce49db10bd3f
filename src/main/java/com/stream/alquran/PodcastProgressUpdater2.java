/*
 * Refreshes the Podcast12518 seek bar and time label from the player's position. It reposts
 * refreshRunnable one second later while the player is playing, and does nothing without a bound
 * player or a seek bar.
 */
package com.stream.alquran;

    final class PodcastProgressUpdater2 implements Runnable {
		final Podcast12518 podcast;
		
		PodcastProgressUpdater2(Podcast12518 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void run() {
			if (podcast.audioService != null) {
				if (podcast.seekBar != null) {
					int position = podcast.audioService.getPosition();
					
					// A position of -1 is shown as "0:00".
					if (position != -1) {
						podcast.seekBar.setProgress(position);
						podcast.setCurrentTime(Podcast12518.formatTime(position));
					} else {
						podcast.seekBar.setProgress(position);
						podcast.setCurrentTime("0:00");
					}
					
					if (podcast.audioService.isPlaying()) {
						podcast.seekBar.postDelayed(podcast.refreshRunnable, 1000);
					}
				}
			}
		}
	}
