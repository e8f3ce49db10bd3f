/*
 * Each run shows or hides the episode's current-time view according to pendingFlag, then flips the
 * flag, so repeated runs make it blink. Nothing happens while the view is null, and the runnable
 * does not reschedule itself.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeBlinkRunnable3 implements Runnable
{
    EpisodeBlinkRunnable3 ( Podcast12531_Episode _podcast ) 
    {	
		this.episode = _podcast;
    }

	public final void run () 
	{
		if ( this.episode.timeCurrentView != null ) 
		{
			if ( this.episode.pendingFlag == true ) 
			{
				this.episode.timeCurrentView.setVisibility( View.VISIBLE );
			}
			else 
			{	
				this.episode.timeCurrentView.setVisibility( View.INVISIBLE );
			}
		
		this.episode.pendingFlag = ( this.episode.pendingFlag == true )? false : true;
		}
	}
	
    final Podcast12531_Episode episode;
}
