package com.stream.alquran;

import android.widget.Toast;

/**
 * Removes dialog 3 on Podcast12516 and shows a long toast with the unable_to_get_track_info
 * message.
 */
final class TrackInfoFailedRunnable implements Runnable
{
	final Podcast12516 podcast;

	TrackInfoFailedRunnable(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
