/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.stream.alquran;

import android.widget.Toast;

// Runnable for handling failure to get track info.
final class TrackInfoFailureRunnable implements Runnable
{
	final Podcast12515 podcast;
	
	TrackInfoFailureRunnable(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
