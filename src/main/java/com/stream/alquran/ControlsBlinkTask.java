package com.stream.alquran;

import android.view.View;

/**
 * Each run flips the current-time view between visible and invisible and inverts itemClickEnabled
 * as the toggle. It does nothing while timeCurrentView is null.
 */
final class ControlsBlinkTask implements Runnable
{
	final Podcast12516 podcast;

	ControlsBlinkTask(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		if (podcast.timeCurrentView != null)
		{
			if (podcast.itemClickEnabled)
			{
				podcast.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				podcast.timeCurrentView.setVisibility(View.INVISIBLE);
			}

			podcast.itemClickEnabled = !podcast.itemClickEnabled;
		}
	}
}
