package com.stream.alquran;

/**
 * Updates the seek bar from the service and reposts refreshRunnable every 1000 ms while playing.
 */
final class PlaylistProgressRunnable implements Runnable {
	final Podcast12521 podcast;

	PlaylistProgressRunnable(final Podcast12521 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
            if (this.podcast.audioService != null) {
                if (this.podcast.seekBar != null) {
                    int currentTime = this.podcast.audioService.getPosition();

                    // -1 shows "0:00", but the seek bar still receives the raw -1.
                    if (currentTime != -1) {
                        this.podcast.seekBar.setProgress(currentTime);
                        Podcast12521.setCurrentTimeText(this.podcast, Podcast12521.formatTrackTime(currentTime));
                    } else {
                        this.podcast.seekBar.setProgress(currentTime);
                        Podcast12521.setCurrentTimeText(this.podcast, "0:00");
                    }

                    if (this.podcast.audioService.isPlaying()) {
                        this.podcast.seekBar.postDelayed(this.podcast.refreshRunnable, 1000);
                    }
                } else {
                    // Without a seek bar the playback state is resynced instead, and nothing is
                    // reposted.
                    Podcast12521.syncPlaybackState();
                }
            }
	}
}
