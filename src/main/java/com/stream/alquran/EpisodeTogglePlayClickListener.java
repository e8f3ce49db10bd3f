/*
 * Calls the episode's pausePlayback when the attached view is clicked.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeTogglePlayClickListener implements View.OnClickListener
{
	final Podcast12515_Episode episode;

	private EpisodeTogglePlayClickListener(Podcast12515_Episode episode)
	{
		this.episode = episode;
	}

	/**
	 * The byte argument is not read; this only forwards to the private constructor.
	 */
	EpisodeTogglePlayClickListener(Podcast12515_Episode episode, byte unused)
	{
		this(episode);
	}

	@Override
	public final void onClick(View v)
	{
		this.episode.pausePlayback();
	}
}
