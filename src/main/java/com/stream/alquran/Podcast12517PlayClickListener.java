/*
 * Forwards a click to the episode screen's static startPlayback, passing the screen itself and its
 * play mode; the clicked view is ignored.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Play button of the Podcast12517 episode screen: starts playback in the screen's play mode.
 */
final class Podcast12517PlayClickListener implements View.OnClickListener {
	final Podcast12517_Episode episode;

	/**
	 * The byte argument is never read; only the episode reference is kept.
	 */
	Podcast12517PlayClickListener( Podcast12517_Episode episode, byte unused ) {
		this.episode = episode;
	}

	public final void onClick( View view ) {
		// playMode is read at click time, so a mode change after setup still applies.
		Podcast12517_Episode.startPlayback( episode, episode.playMode );
	}
}
