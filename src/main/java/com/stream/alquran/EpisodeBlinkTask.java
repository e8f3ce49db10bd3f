package com.stream.alquran;

import android.view.View;

/**
 * Each run flips currentTimeText between visible and invisible, using resumePending as the toggle;
 * nothing happens while that view is null.
 */
final class EpisodeBlinkTask implements Runnable
{
	final Podcast12516_Episode episode;

	EpisodeBlinkTask(Podcast12516_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void run()
	{
		if (episode.currentTimeText != null)
		{
			if (episode.resumePending)
			{
				episode.currentTimeText.setVisibility(View.VISIBLE);
			}
			else
			{
				episode.currentTimeText.setVisibility(View.INVISIBLE);
			}

			episode.resumePending = !episode.resumePending;
		}
	}
}
