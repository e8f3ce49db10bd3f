/*
 * Click listener that starts the episode's playback with the playMode value read at click time.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeSeekClickListener2 implements View.OnClickListener {

	final Podcast12523_Episode episode;


	private EpisodeSeekClickListener2( final Podcast12523_Episode episode ) {
		super();

		this.episode = episode;
	}


	/**
	 * The byte argument is ignored. It only gives this package-level constructor a signature
	 * distinct from the private one.
	 */
	EpisodeSeekClickListener2( final Podcast12523_Episode episode, final byte ignored ) {
		this( episode );
	}


	@Override
	public final void onClick( final View v ) {
		// Every click starts playback in the current playMode.
		episode.startPlayback( episode.playMode );
	}
}
