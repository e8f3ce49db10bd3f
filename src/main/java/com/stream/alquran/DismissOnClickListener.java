/*
 * Clears showingTrackInfo on Podcast12516 when any button of the dialog this listener is attached
 * to is clicked.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener
{
	final Podcast12516 podcast;

	DismissOnClickListener(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		podcast.showingTrackInfo = false;
	}
};
