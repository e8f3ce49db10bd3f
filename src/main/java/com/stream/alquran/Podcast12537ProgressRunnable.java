/*
 * Drives the Podcast12537 progress display. Each run copies the service position into
 * positionSeekBar and the time label. It reposts the screen's progressRunnable field rather than
 * this, so the loop continues through whatever that field holds.
 */
package com.stream.alquran;

/**
 * Updates the list screen's seek bar and time label; reposts itself every 1000 ms while playing,
 * and when paused updates once and stops.
 */
final class Podcast12537ProgressRunnable implements Runnable {
	private final Podcast12537 podcast;

	Podcast12537ProgressRunnable(Podcast12537 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		// With no service or no bar, nothing is updated and nothing is reposted, so the loop ends.
		if (podcast.audioService != null && podcast.positionSeekBar != null) {
			int position = podcast.audioService.getPosition();
			// A position of -1 is passed to the bar, which clamps it; the text shows 0:00.
			podcast.positionSeekBar.setProgress(position);
			Podcast12537.setCurrentTimeText(podcast, position != -1 ? Podcast12537.formatTime(position) : "0:00");
			// A paused or stopped service gets this one update and no further posts.
			if (podcast.audioService.isPlaying())
				podcast.positionSeekBar.postDelayed(podcast.progressRunnable, 1000L);
		}
	}
}
