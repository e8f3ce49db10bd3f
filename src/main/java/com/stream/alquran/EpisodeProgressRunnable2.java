/*
 * Periodic seek-bar refresher for the episode screen. Each run copies the audio service's position
 * into the seek bar and time text when the service is on this episode's track. While playback
 * continues, it schedules progressUpdater again one second later.
 */
package com.stream.alquran;

final class EpisodeProgressRunnable2 implements Runnable {
	final Podcast12520_Episode episode;

	EpisodeProgressRunnable2(final Podcast12520_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
            if (this.episode.seekBar != null && this.episode.audioService != null) {
                // Stopped or idle playback ends the refresh loop without touching the bar.
                if (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused()) {
        		final boolean onSamePlaylist = episode.playlist != null
        		&& this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist());
        		final boolean onSameTrack = onSamePlaylist
        		&& this.episode.audioService.getTrackIndex() == this.episode.trackIndex;

                        if (onSameTrack) {
                            int currentTime = this.episode.audioService.getPosition();

                            // A zero or negative position shows as 0 on the bar and 0:00 as text.
                            if (currentTime > 0) {
        			this.episode.seekBar.setProgress(currentTime);
                                this.episode.setCurrentTimeText(TimeFormatter.formatMillis(currentTime));
                            } else {
        			this.episode.seekBar.setProgress(0);
                                this.episode.setCurrentTimeText("0:00");
                            }
                        }

                        // A paused track gets one last update but is not rescheduled.
                        if (this.episode.audioService.isPlaying()) {
                            this.episode.seekBar.postDelayed(this.episode.progressUpdater, 1000);
                        }
                }
            }
	}
}
