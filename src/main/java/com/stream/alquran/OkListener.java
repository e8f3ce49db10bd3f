/*
 * Dialog button listener on the Podcast12535 screen. It only resets showingTrackInfo, which
 * InfoCallback sets to true before showing dialog 2.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button press, whichever button it was.
 */
final class OkListener implements DialogInterface.OnClickListener
{
	OkListener(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		podcast.showingTrackInfo = false;
	}
	
	private final Podcast12535 podcast;
}
