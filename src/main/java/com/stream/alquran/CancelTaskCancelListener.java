/*
 * When the dialog is cancelled while a task runs, cancels it with interruption, forgets it and the
 * pending track-info item, and removes dialog 3.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelTaskCancelListener implements DialogInterface.OnCancelListener
{
	CancelTaskCancelListener ( Podcast12532 _podcast )
	{
		this.podcast = _podcast;
	}

	public final void onCancel ( DialogInterface dialog ) 
	{
		
		if ( this.podcast.currentTask != null ) 
		{
			this.podcast.currentTask.cancel( true );
			this.podcast.currentTask = null;

			this.podcast.trackInfoItem = null;
			this.podcast.removeDialog( 3 );
		}
	}

	final Podcast12532 podcast;
}
