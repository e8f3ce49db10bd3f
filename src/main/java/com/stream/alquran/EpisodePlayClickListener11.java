/*
 * Holds the Podcast12535_Episode screen and calls its pausePlayback on every click, ignoring which
 * view was clicked.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Forwards pause button clicks to the episode screen's pausePlayback.
 */
final class EpisodePlayClickListener11 implements View.OnClickListener
{
	EpisodePlayClickListener11(Podcast12535_Episode episode)
	{
		this.episode = episode;
	}
	
	@Override
	public final void onClick(View v)
	{
		episode.pausePlayback();
	}
	
	private final Podcast12535_Episode episode;
}
