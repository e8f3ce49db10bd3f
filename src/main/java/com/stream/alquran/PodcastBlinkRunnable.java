/*
 * Each run shows or hides the podcast screen's current-time view according to restartPending, then
 * flips the flag, so repeated runs make it blink. Nothing happens while the view is null.
 */
package com.stream.alquran;

import android.view.View;

final class PodcastBlinkRunnable implements Runnable
{
    PodcastBlinkRunnable ( Podcast12532 _podcast ) 
    {	
		this.podcast = _podcast;
    }

	public final void run () 
	{
		if ( this.podcast.currentTimeView != null ) 
		{
			if ( this.podcast.restartPending == true ) 
			{
				this.podcast.currentTimeView.setVisibility( View.VISIBLE );
			}
			else 
			{	
				this.podcast.currentTimeView.setVisibility( View.INVISIBLE );
			}
		
		this.podcast.restartPending = ( this.podcast.restartPending == true )? false : true;
		}
	}
	
    final Podcast12532 podcast;
}
