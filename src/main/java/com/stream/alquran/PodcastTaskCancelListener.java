/*
 * On dialog cancel, cancels any running track-info task with interruption, clears the task and
 * item references, and removes dialog 3.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastTaskCancelListener implements DialogInterface.OnCancelListener {

	final Podcast12524 podcast;


	PodcastTaskCancelListener( final Podcast12524 podcast ) {
		super();

		this.podcast = podcast;
	}


	@Override
	public final void onCancel( final DialogInterface dialog ) {

		// Cancel the task
		if ( podcast.trackInfoTask != null ) {
			podcast.trackInfoTask.cancel( true );

			// If no task is set, the cancel does nothing, and dialog 3 is not removed.
			podcast.trackInfoTask = null;
			podcast.trackInfoItem = null;

			// Remove the progress dialog
			podcast.removeDialog( 3 );
		}
	}
}
