/*
 * Click listener that starts episode playback in the episode's current playerMode. The byte
 * constructor argument is ignored and only leads to the private constructor.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeActionClickListener2 implements View.OnClickListener
{
	final Podcast12526_Episode episode;

	private EpisodeActionClickListener2( Podcast12526_Episode inEpisode )
	{
		this.episode = inEpisode;
	}

	EpisodeActionClickListener2( Podcast12526_Episode inEpisode, byte unused )
	{
		this( inEpisode );
	}

	@Override
	public final void onClick( View view )
	{
		this.episode.startPlayback(this.episode.playerMode);
	}
}
