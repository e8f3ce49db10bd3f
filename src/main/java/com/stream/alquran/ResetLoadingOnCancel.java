/*
 * Cancel listener that clears showingTrackInfo, the flag the metadata callbacks set just before
 * they show dialog 2.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class ResetLoadingOnCancel implements DialogInterface.OnCancelListener
{
	ResetLoadingOnCancel(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}

	public final void onCancel(DialogInterface dialog)
	{
		podcast.showingTrackInfo = false;
	}
	
	private final Podcast12535 podcast;
}
