/*
 * Clears the podcast's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, such as by the back key.
 */
package com.stream.alquran;

import android.content.DialogInterface;

// Anonymous callback implementation
final class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
	final Podcast12515 podcast;
	
	DialogCancelListener2(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		this.podcast.showingTrackInfo = false;
	}
}
