/*
 * Click listener that pauses episode playback through pausePlayback. The byte constructor argument
 * is ignored and only leads to the private constructor.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodePlayClickListener6 implements View.OnClickListener
{
	final Podcast12526_Episode episode;

	private EpisodePlayClickListener6( Podcast12526_Episode inEpisode )
	{
		this.episode = inEpisode;
	}

	EpisodePlayClickListener6( Podcast12526_Episode inEpisode, byte unused )
	{
		this( inEpisode );
	}

	@Override
	public final void onClick( View view )
	{
		this.episode.pausePlayback();
	}
}
