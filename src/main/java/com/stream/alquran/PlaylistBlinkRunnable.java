/*
 * Toggles the podcast's current-time view between visible and invisible on each run, so repeated
 * posting makes it blink.
 */
package com.stream.alquran;

import android.view.View;

final class PlaylistBlinkRunnable implements Runnable
{
	final Podcast12515 podcast;
	
	PlaylistBlinkRunnable(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		if (this.podcast.timeCurrentView != null)
		{
			if (this.podcast.autoAdvanceFlag)
				this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
			else
				this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);
			
			// Flipping autoAdvanceFlag makes the next run show the opposite state; nothing changes
			// while the view is null.
			this.podcast.autoAdvanceFlag = !this.podcast.autoAdvanceFlag;
		}
	}
}
