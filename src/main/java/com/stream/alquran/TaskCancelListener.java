/*
 * When the attached dialog is cancelled, it cancels the podcast's current load task, interrupting
 * it if running, then clears the track info item and removes dialog 3.
 */
package com.stream.alquran;

import android.content.DialogInterface;

// Anonymous callback implementation
final class TaskCancelListener implements DialogInterface.OnCancelListener
{
	final Podcast12515 podcast;
	
	TaskCancelListener(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// With no task pending, cancelling changes nothing.
		if (this.podcast.currentLoadTask != null)
		{
			this.podcast.currentLoadTask.cancel(true);
			this.podcast.currentLoadTask = null;
			this.podcast.trackInfoItem = null;
			this.podcast.removeDialog(3);
		}
	}
}
