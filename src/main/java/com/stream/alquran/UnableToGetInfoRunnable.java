/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.stream.alquran;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable 
{
	UnableToGetInfoRunnable ( Podcast12532 _podcast ) 
	{
		this.podcast = _podcast;
	}

	public final void run () 
	{
		this.podcast.removeDialog( 3 );
		Toast.makeText( this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	final Podcast12532 podcast;
}
