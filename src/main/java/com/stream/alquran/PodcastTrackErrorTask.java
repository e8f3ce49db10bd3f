package com.stream.alquran;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast; no track info dialog opens on this path.
 */
final class PodcastTrackErrorTask implements Runnable {

	final Podcast12524 podcast;


	PodcastTrackErrorTask( final Podcast12524 podcast ) {
		super();

		this.podcast = podcast;
	}


	@Override
	public final void run() {

		// Dismiss the progress dialog
		podcast.removeDialog( 3 );

		// Report that the information could not be retrieved
		Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
