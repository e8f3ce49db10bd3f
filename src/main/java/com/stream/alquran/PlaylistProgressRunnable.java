/*
 * Periodic seek-bar refresher for the playlist screen. It copies the audio service's position into
 * the seek bar and current-time view, then posts refreshRunnable again after one second while the
 * service is playing.
 */
package com.stream.alquran;

final class PlaylistProgressRunnable implements Runnable {
	final Podcast12521 podcast;

	PlaylistProgressRunnable(final Podcast12521 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
            if (this.podcast.audioService != null) {
                // A missing seek bar stops the loop.
                if (this.podcast.seekBar != null) {
                    int currentTime = this.podcast.audioService.getPosition();

                    // A position of -1 is still passed to the seek bar, but the time view shows
                    // 0:00.
                    if (currentTime != -1) {
                        this.podcast.seekBar.setProgress(currentTime);
                        if (this.podcast.currentTimeView != null) this.podcast.currentTimeView.setText(TimeFormatter.formatMillis(currentTime));
                    } else {
                        this.podcast.seekBar.setProgress(currentTime);
                        if (this.podcast.currentTimeView != null) this.podcast.currentTimeView.setText("0:00");
                    }

                    if (this.podcast.audioService.isPlaying()) {
                        this.podcast.seekBar.postDelayed(this.podcast.refreshRunnable, 1000);
                    }
                }
            }
	}
}
