/*
 * Clears showingTrackInfo on Podcast12516 when the dialog this listener is attached to is
 * cancelled, e.g. by the back key.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener
{
	final Podcast12516 podcast;

	DismissOnCancelListener(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		podcast.showingTrackInfo = false;
	}
}
