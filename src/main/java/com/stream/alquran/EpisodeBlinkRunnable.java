/*
 * Toggles the episode's current-time view between visible and invisible on each run, so repeated
 * posting makes it blink.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeBlinkRunnable implements Runnable
{
	final Podcast12515_Episode episode;
	
	EpisodeBlinkRunnable(Podcast12515_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void run()
	{
		if (this.episode.timeCurrent != null)
		{
			if (this.episode.pendingBind)
				this.episode.timeCurrent.setVisibility(View.VISIBLE);
			else
				this.episode.timeCurrent.setVisibility(View.INVISIBLE);

			// Flipping pendingBind makes the next run show the opposite state; nothing changes
			// while timeCurrent is null.
			this.episode.pendingBind = !this.episode.pendingBind;
		}
	}
}
