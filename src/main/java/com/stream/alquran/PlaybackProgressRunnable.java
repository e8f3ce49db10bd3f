/*
 * Copies the audio service position onto the podcast's seek bar and time label, then re-posts
 * uiRunnable one second later while the service is playing.
 */
package com.stream.alquran;

// Runnable for updating progress bar UI during playback.
final class PlaybackProgressRunnable implements Runnable
{
	final Podcast12515 podcast;
	
	PlaybackProgressRunnable(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		if (this.podcast.audioService != null) 
		{
			if (this.podcast.seekBar != null)
			{
				int currentPosition = this.podcast.audioService.getPosition();
				// A position of -1 is still passed to setProgress, while the label shows 0:00.
				if (currentPosition != -1)
				{
					this.podcast.seekBar.setProgress(currentPosition);
					this.podcast.timeCurrentView.setText(TimeFormatter.formatMillis(currentPosition));
				}
				else
				{
					this.podcast.seekBar.setProgress(currentPosition);
					this.podcast.timeCurrentView.setText("0:00");
				}
				
				if (this.podcast.audioService.isPlaying())
					this.podcast.seekBar.postDelayed(this.podcast.uiRunnable, 1000L);
			}
		}
	}
}
