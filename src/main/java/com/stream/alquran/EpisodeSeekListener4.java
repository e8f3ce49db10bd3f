/*
 * Handles user drags on the episode seek bar. It seeks the audio service only when the service
 * holds this screen's track, updates the time label, and saves the position in the cache service
 * under the current URI.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekListener4 implements SeekBar.OnSeekBarChangeListener
{
	EpisodeSeekListener4 ( Podcast12531_Episode _podcast ) 
	{	
		this.episode = _podcast;
    }

    public final void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) 
    {
        // Progress changes made by code are ignored, and nothing happens without a bound audio
        // service.
        if ( fromUser == true && this.episode.audioService != null ) 
        {
			boolean samePlaylist = ( this.episode.playlist != null && this.episode.playlist.isSamePlaylist( this.episode.audioService.getPlaylist() ) ); 
			boolean sameItem = ( samePlaylist && this.episode.audioService.getTrackIndex() == this.episode.trackIndex ); 

			if ( sameItem == true )
			{
				this.episode.audioService.seekTo( progress );
			}
			
			this.episode.setCurrentTimeText( TimeFormatter.formatMillis( progress ) );
			
			if ( this.episode.cacheService != null )
			{	
				this.episode.cacheService.putInt( this.episode.getCurrentUri(), progress );
			}
        }
    }

    public final void onStartTrackingTouch ( SeekBar seekBar ) 
    {
    }
    
    public final void onStopTrackingTouch ( SeekBar seekBar ) 
    {
    	
    }
    
    final Podcast12531_Episode episode;
}
