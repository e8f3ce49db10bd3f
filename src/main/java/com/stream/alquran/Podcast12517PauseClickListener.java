/*
 * Forwards a click to the episode screen's pausePlayback; the clicked view is ignored, so any view
 * wired to this listener pauses.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Pause button of the Podcast12517 episode screen.
 */
final class Podcast12517PauseClickListener implements View.OnClickListener {
	final Podcast12517_Episode episode;

	Podcast12517PauseClickListener( Podcast12517_Episode episode, byte unused ) {
		this.episode = episode;
	}

	public final void onClick( View view ) {
		episode.pausePlayback();
	}
}
