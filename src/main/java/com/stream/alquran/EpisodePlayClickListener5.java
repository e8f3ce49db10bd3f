/*
 * Click listener that pauses the episode's playback on each click.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodePlayClickListener5 implements View.OnClickListener {

	final Podcast12523_Episode episode;


	private EpisodePlayClickListener5( final Podcast12523_Episode episode ) {

		this.episode = episode;
	}


	/**
	 * The byte argument is ignored. It only gives this package-level constructor a signature
	 * distinct from the private one.
	 */
	EpisodePlayClickListener5( final Podcast12523_Episode episode, final byte ignored ) {
		this( episode );
	}


	@Override
	public final void onClick( final View v ) {
		episode.pausePlayback();
	}
}
