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
			// listLoaded acts as the blink phase: it sets visibility and then flips on every
			// run.
			if (podcast.listLoaded)
			{
				podcast.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				podcast.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			podcast.listLoaded = !podcast.listLoaded;
		}
	}
	
	private final Podcast12536 podcast;
}
