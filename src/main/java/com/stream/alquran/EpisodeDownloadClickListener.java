/*
 * Starts playback on the episode in its playerMode when the attached view is clicked.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeDownloadClickListener implements View.OnClickListener
{
	final Podcast12514_Episode episode;

	private EpisodeDownloadClickListener(Podcast12514_Episode episode)
	{
		this.episode = episode;
	}

	/**
	 * The byte argument is not read; this constructor only forwards to the private one.
	 */
	EpisodeDownloadClickListener(Podcast12514_Episode episode, byte unused)
	{
		this(episode);
	}

	@Override
	public final void onClick(View v)
	{
		this.episode.startPlayback(this.episode.playerMode);
	}
}
