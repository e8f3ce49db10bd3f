package com.stream.alquran;

import android.view.View;

/**
 * Each run applies stateFlag to the time view and then inverts it, so successive runs alternate
 * visibility.
 */
final class IndicatorBlinker implements Runnable
{
	IndicatorBlinker(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}
	
	public final void run()
	{
		if (podcast.timeCurrentView != null)
		{
			if (podcast.stateFlag)
			{
				podcast.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				podcast.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			podcast.stateFlag = !podcast.stateFlag;
		}
	}
	
	private final Podcast12535 podcast;
}
