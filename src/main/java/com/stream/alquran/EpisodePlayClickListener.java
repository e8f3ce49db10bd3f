/*
 * Calls the episode's pausePlayback when the attached view is clicked.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodePlayClickListener implements View.OnClickListener
{
	final Podcast12514_Episode episode;

	private EpisodePlayClickListener(Podcast12514_Episode episode)
	{
		this.episode = episode;
	}

	/**
	 * The byte argument is not read; this only forwards to the private constructor.
	 */
	EpisodePlayClickListener(Podcast12514_Episode episode, byte unused)
	{
		this(episode);
	}

	@Override
	public final void onClick(View v)
	{
		episode.pausePlayback();
	}
}
