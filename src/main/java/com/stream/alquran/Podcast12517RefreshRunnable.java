/*
 * Runnable that copies the service's playback position into the Podcast12517 seek bar and time
 * label, then schedules the next refresh through the seek bar's queue.
 */
package com.stream.alquran;

/**
 * Refreshes the Podcast12517 seek bar and time label, reposting itself every second while the
 * service plays.
 */
final class Podcast12517RefreshRunnable implements Runnable
{
	final Podcast12517 podcast;

	Podcast12517RefreshRunnable(Podcast12517 podcast)
	{
		this.podcast = podcast;
	}

	public final void run()
	{
		if (podcast.audioService != null && podcast.seekBar != null)
		{
			int position = podcast.audioService.getPosition();
			podcast.seekBar.setProgress(position);
			// A position of -1 shows "0:00" instead of being formatted.
			if (podcast.timeCurrentView != null)
				podcast.timeCurrentView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
			// Reposts podcast.refreshRunnable rather than this object, so the chain follows
			// whatever that field holds; a paused or stopped service ends it.
			if (podcast.audioService.isPlaying())
				podcast.seekBar.postDelayed(podcast.refreshRunnable, 1000L);
		}
	}
}
