/*
 * Cancel listener for dialog 3. It cancels and forgets the pending metadata task, clears the item
 * whose info was loading, and removes the dialog.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelLoadingOnCancel implements DialogInterface.OnCancelListener
{
	CancelLoadingOnCancel(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}
	
	public final void onCancel(DialogInterface dialog)
	{
		// If no task is pending, nothing happens, and the dialog is not removed here.
		if (podcast.pendingTask != null)
		{
	    	podcast.pendingTask.cancel(true);
	    	podcast.pendingTask = null;
	    	
			podcast.trackInfoItem = null;
			podcast.removeDialog(3);
		}
	}
	
	private final Podcast12535 podcast;
}
