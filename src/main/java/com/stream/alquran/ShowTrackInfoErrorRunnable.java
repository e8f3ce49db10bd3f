/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.stream.alquran;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	ShowTrackInfoErrorRunnable(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}

	public final void run()
	{
		podcast.removeDialog(3);
		
		// The activity serves as the toast's context, so the run must happen on the UI thread.
		Toast toastLoadFailure = Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toastLoadFailure.show();
	}
	
	private final Podcast12535 podcast;
}
