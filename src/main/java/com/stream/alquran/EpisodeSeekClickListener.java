package com.stream.alquran;

import android.view.View;

/**
 * Click handler that passes playbackSource to startPlayback. The byte argument of the second
 * constructor is not used.
 */
final class EpisodeSeekClickListener implements View.OnClickListener
{
	final Podcast12516_Episode episode;

	private EpisodeSeekClickListener(Podcast12516_Episode episode)
	{
		this.episode = episode;
	}

	EpisodeSeekClickListener(Podcast12516_Episode episode, byte marker)
	{
		this(episode);
	}

	@Override
	public final void onClick(View v)
	{
		episode.startPlayback(episode.playbackSource);
	}
}
