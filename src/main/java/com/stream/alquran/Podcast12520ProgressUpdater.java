/*
 * Copies the player's position into the Podcast12520 seek bar and time label. It reposts
 * refreshRunnable one second later only while the player is playing, so updates stop once playback
 * pauses or ends.
 */
package com.stream.alquran;

    final class Podcast12520ProgressUpdater implements Runnable {
		final Podcast12520 podcast;
		
		Podcast12520ProgressUpdater(Podcast12520 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void run() {
			if (podcast.audioService != null) {
				if (podcast.timeSeekBar != null) {
					int position = podcast.audioService.getPosition();
					// A position of -1 from getPosition shows "0:00" instead of a formatted time.
					if (position != -1) {
						podcast.timeSeekBar.setProgress(position);
						Podcast12520.setTimeCurrentText(podcast, Podcast12520.formatTime(position));
					} else {
						podcast.timeSeekBar.setProgress(position);
						Podcast12520.setTimeCurrentText(podcast, "0:00");
					}
					
					if (podcast.audioService.isPlaying()) {
						podcast.timeSeekBar.postDelayed(podcast.refreshRunnable, 1000);
					}
				}
			}
		}
	}
