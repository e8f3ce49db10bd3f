package com.stream.alquran;

/**
 * Moves the episode's seek bar and time label to the audio service position, then re-posts
 * progressTicker one second later while the service is playing.
 */
final class EpisodeProgressRunnable implements Runnable
{
	final Podcast12515_Episode episode;
	
	EpisodeProgressRunnable(Podcast12515_Episode episode)
	{
		this.episode = episode;
	}
	
	@Override
	public final void run()
	{
		if ((this.episode.seekBar != null) && (this.episode.audioService != null) && ((this.episode.audioService.isPlaying()) || (this.episode.audioService.isPaused())))
		{
			boolean playlistCompatible = (this.episode.playlist != null) && (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()));
			// The bar changes only when the service plays this same playlist at this episode's
			// track index; otherwise the views keep their values.
			boolean playlistCurrent = (playlistCompatible) && (this.episode.audioService.getTrackIndex() == this.episode.currentTrack);
			if (playlistCurrent)
			{
				int currentPosition = this.episode.audioService.getPosition();
				// A position of 0 or less, such as -1, resets the bar to 0 and the label to 0:00.
				if (currentPosition > 0)
				{
					this.episode.seekBar.setProgress(currentPosition);
					this.episode.setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				else
				{
					this.episode.seekBar.setProgress(0);
					this.episode.setCurrentTime("0:00");
				}
			}
			
			// A paused service stops the ticking here; a playing one schedules the next tick even
			// when another track is current.
			if (this.episode.audioService.isPlaying())
				this.episode.seekBar.postDelayed(this.episode.progressTicker, 1000L);
		}
	}
}
