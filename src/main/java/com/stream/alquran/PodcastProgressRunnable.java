/*
 * Updates the podcast screen's progress bar and time label from the audio service and reposts
 * itself each second while playing. It does nothing when the service or the bar is missing.
 */
package com.stream.alquran;

final class PodcastProgressRunnable implements Runnable
{
    PodcastProgressRunnable ( Podcast12532 _podcast ) 
    {	
		this.podcast = _podcast;
    }

	public final void run () 
	{
		if ( this.podcast.audioService != null ) 
		{		
			if ( this.podcast.progressBar != null ) 
			{
				int currentPosition = this.podcast.audioService.getPosition();
				
				// A position of -1 is still passed to the bar, but the label shows 0:00.
				if ( currentPosition != -1 )
				{
					this.podcast.progressBar.setProgress( currentPosition );
					this.podcast.currentTimeView.setText( TimeFormatter.formatMillis( currentPosition ) );
				}
				else 
				{	
					this.podcast.progressBar.setProgress( currentPosition );
					this.podcast.currentTimeView.setText( "0:00" );
				}
				
				
				if ( this.podcast.audioService.isPlaying() ) 
				{
					this.podcast.progressBar.postDelayed( this.podcast.delayedTask , 1000 );                            

				}
			}
			}
	}
	
    final Podcast12532 podcast;
}
