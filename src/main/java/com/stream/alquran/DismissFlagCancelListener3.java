/*
 * Clears the podcast's showingTrackInfo flag when the dialog is cancelled rather than answered
 * with a button.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DismissFlagCancelListener3 implements DialogInterface.OnCancelListener
{
	DismissFlagCancelListener3 ( Podcast12532 _podcast )
	{	
		this.podcast = _podcast;
	}

	public final void onCancel ( DialogInterface dialog ) 
	{
		this.podcast.showingTrackInfo = false;
	}
	
	final Podcast12532 podcast;
}
