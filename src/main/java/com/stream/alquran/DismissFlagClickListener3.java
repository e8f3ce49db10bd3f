/*
 * Clears the podcast's showingTrackInfo flag on any dialog button click; the button id is ignored,
 * so every button acts alike.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DismissFlagClickListener3 implements DialogInterface.OnClickListener
{
	DismissFlagClickListener3 ( Podcast12532 _podcast )
	{	
		this.podcast = _podcast;
	}

	public final void onClick ( DialogInterface dialog, int button ) 
	{
		this.podcast.showingTrackInfo = false;
	}
	
	final Podcast12532 podcast;
}
