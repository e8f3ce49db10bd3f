/*
 * Click handler that calls pausePlayback on the episode screen; the byte argument of the second
 * constructor is not used.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodePlayClickListener2 implements View.OnClickListener
{
	final Podcast12516_Episode episode;

	private EpisodePlayClickListener2(Podcast12516_Episode episode)
	{
		this.episode = episode;
	}

	EpisodePlayClickListener2(Podcast12516_Episode episode, byte marker)
	{
		this(episode);
	}

	@Override
	public final void onClick(View v)
	{
		episode.pausePlayback();
	}
}
