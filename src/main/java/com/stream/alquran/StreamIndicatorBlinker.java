package com.stream.alquran;

import android.view.View;

final class StreamIndicatorBlinker implements Runnable
{
	StreamIndicatorBlinker(Podcast12536 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run() 
	{
		if (podcast.timeCurrentView != null)
		{
			// restoredFlag acts as the blink phase: it sets visibility and then flips on every
			// run.
			if (podcast.restoredFlag)
			{
				podcast.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				podcast.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			podcast.restoredFlag = !podcast.restoredFlag;
		}
	}
	
	private final Podcast12536 podcast;
}
