/*
 * When the dialog is cancelled and an infoTask is pending, cancels that task with interruption,
 * clears infoTask and trackInfoItem, and removes dialog 3.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener2 implements DialogInterface.OnCancelListener
{
	final Podcast12516 podcast;

	CancelTaskOnCancelListener2(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (podcast.infoTask != null)
		{
			podcast.infoTask.cancel(true);
			podcast.infoTask = null;
			podcast.trackInfoItem = null;
			podcast.removeDialog(3);
		}
	}
}
