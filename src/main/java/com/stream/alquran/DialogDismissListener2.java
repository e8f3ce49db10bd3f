/*
 * Clears the podcast's showingTrackInfo flag when any button of the attached dialog is clicked;
 * the which argument is never checked.
 */
package com.stream.alquran;

import android.content.DialogInterface;

// Anonymous callback implementation
final class DialogDismissListener2 implements DialogInterface.OnClickListener
{
	final Podcast12515 podcast;
	
	DialogDismissListener2(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.podcast.showingTrackInfo = false;
	}
}
