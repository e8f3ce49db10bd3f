/*
 * Blinks the episode's current-time text. Each run shows or hides the text according to cacheFlag,
 * then flips the flag, so repeated runs alternate.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeBlinkTask2 implements Runnable {

	final Podcast12523_Episode episode;


	EpisodeBlinkTask2( final Podcast12523_Episode episode ) {
		super();

		this.episode = episode;
	}


	@Override
	public final void run() {

		// Toggle the current time view between visible and invisible
		if ( episode.currentTimeText != null ) {
			if ( episode.cacheFlag ) {
				episode.currentTimeText.setVisibility( View.VISIBLE );
			} else {
				episode.currentTimeText.setVisibility( View.INVISIBLE );
			}

			// Flipping after the check makes the next run do the opposite. With a null view, the
			// flag does not change.
			episode.cacheFlag = !episode.cacheFlag;
		}

	}
}
