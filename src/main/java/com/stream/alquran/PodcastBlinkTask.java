/*
 * Blinks the podcast's current-time view. Each run shows or hides the view according to
 * reloadPending, then flips the flag, so repeated runs alternate.
 */
package com.stream.alquran;

import android.view.View;

final class PodcastBlinkTask implements Runnable {

	final Podcast12524 podcast;


	PodcastBlinkTask( final Podcast12524 podcast ) {
		super();

		this.podcast = podcast;
	}


	@Override
	public final void run() {

		// Toggle the current time view between visible and invisible
		if ( podcast.currentTimeView != null ) {
			if ( podcast.reloadPending ) {
				podcast.currentTimeView.setVisibility( View.VISIBLE );
			} else {
				podcast.currentTimeView.setVisibility( View.INVISIBLE );
			}

			// Flipping after the check makes the next run do the opposite. With a null view, the
			// flag does not change.
			podcast.reloadPending = !podcast.reloadPending;
		}

	}
}
