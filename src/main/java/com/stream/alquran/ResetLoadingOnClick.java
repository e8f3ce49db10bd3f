package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button press, whichever button it was.
 */
final class ResetLoadingOnClick implements DialogInterface.OnClickListener
{
	ResetLoadingOnClick(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		podcast.showingTrackInfo = false;
	}
	
	private final Podcast12535 podcast;
}
