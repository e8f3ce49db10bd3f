/*
 * Updates the episode seek bar and time label from the audio service while it plays or is paused.
 * It reposts itself every second only while playing, so updates end on their own once playback
 * pauses or stops.
 */
package com.stream.alquran;

final class EpisodeProgressRunnable4 implements Runnable
{
    EpisodeProgressRunnable4 ( Podcast12531_Episode _podcast ) 
    {	
		this.episode = _podcast;
    }

	public final void run () 
	{
		if ( this.episode.seekBar != null && this.episode.audioService != null && ( this.episode.audioService.isPlaying() || this.episode.audioService.isPaused()  )  ) 
		{
			boolean samePlaylist = ( this.episode.playlist != null && this.episode.playlist.isSamePlaylist( this.episode.audioService.getPlaylist() ) ); 
			// The position is shown only when the service holds this screen's track in the same
			// list, so another track's position never moves this seek bar.
			boolean sameItem = ( samePlaylist && this.episode.audioService.getTrackIndex() == this.episode.trackIndex ); 
			
			if ( sameItem == true ) 
			{
				int currentPosition = this.episode.audioService.getPosition();
				
				// A position of zero or less resets the bar and shows 0:00.
				if ( currentPosition > 0 )
				{
					this.episode.seekBar.setProgress( currentPosition );
					this.episode.setCurrentTimeText( TimeFormatter.formatMillis( currentPosition ) );
				}
				else 
				{	
					this.episode.seekBar.setProgress( 0 );
					this.episode.setCurrentTimeText( "0:00" );
				}
			}	
				
			if ( this.episode.audioService.isPlaying() ) 
			{
				this.episode.seekBar.postDelayed( this.episode.progressRunnable , 1000 );                            

			}
		}
	}
	
    final Podcast12531_Episode episode;
}
