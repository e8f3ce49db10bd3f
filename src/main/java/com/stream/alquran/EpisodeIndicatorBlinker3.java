/*
 * Blinks the Podcast12535_Episode current-time view. While the view is null the flag is left
 * unchanged, so the blink resumes in the same phase.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Each run applies indicatorVisible to the view and then inverts it, so successive runs alternate
 * visibility.
 */
final class EpisodeIndicatorBlinker3 implements Runnable
{
	EpisodeIndicatorBlinker3(Podcast12535_Episode episode)
	{
		this.episode = episode;
	}
	
	public final void run()
	{
		if (episode.timeCurrentView != null)
		{
			if (episode.indicatorVisible)
			{
				episode.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				episode.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			episode.indicatorVisible = !episode.indicatorVisible;
		}
	}
	
	private final Podcast12535_Episode episode;
}
