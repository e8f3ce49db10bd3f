/*
 * Copies the audio service's position into the Podcast12516 seek bar and time text, and posts
 * pendingRunnable again after one second while the service is playing.
 */
package com.stream.alquran;

final class ProgressUpdateTask implements Runnable
{
	final Podcast12516 podcast;

	ProgressUpdateTask(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		if (podcast.audioService != null)
		{
			if (podcast.seekBar != null)
			{
				int pos = podcast.audioService.getPosition();
				// A position of -1 is still passed to setProgress as is, but the text shows 0:00
				// instead of a formatted time.
				if (pos != -1)
				{
					podcast.seekBar.setProgress(pos);
					podcast.timeCurrentView.setText(TimeFormatter.formatMillis(pos));
				}
				else
				{
					podcast.seekBar.setProgress(pos);
					podcast.timeCurrentView.setText("0:00");
				}

				if (podcast.audioService.isPlaying())			
					podcast.seekBar.postDelayed(podcast.pendingRunnable, 1000);
			}
			else
			{
			}
		}
	}
}
