package com.stream.alquran;

import android.content.DialogInterface;

final class CancelTaskCancelListener implements DialogInterface.OnCancelListener
{
	CancelTaskCancelListener ( Podcast12532 _podcast )
	{
		this.podcast = _podcast;
	}

	/**
	 * Cancels the running task, interrupting it if needed. With no task, nothing happens and
	 * dialog 3 stays.
	 */
	public final void onCancel ( DialogInterface dialog ) 
	{
		
		if ( this.podcast.currentTask != null ) 
		{
			this.podcast.currentTask.cancel( true );
			Podcast12532.access$4900( this.podcast );

			Podcast12532.access$4200( this.podcast );
			this.podcast.removeDialog( 3 );
		}
	}

	final Podcast12532 podcast;
}
