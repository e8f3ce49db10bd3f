/*
 * Binds the episode screen to the audio cache service. On connect it stores the service, switches
 * it to this screen's cache file and, for the shown track, refreshes the file status, restores the
 * saved seek position unless the player already holds that track, and updates the download menu.
 * On disconnect it drops the reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection9 implements ServiceConnection  
{
    EpisodeCacheConnection9 ( Podcast12531_Episode _podcast ) 
    {	
		this.episode = _podcast;
    }
    
    public final void onServiceConnected ( ComponentName className, IBinder service ) 
    {
        ServiceBinder binder = (ServiceBinder) service;
        this.episode.cacheService = (AudioCacheService) binder.getService();
        this.episode.cacheBound = true;
        
        if ( this.episode.cacheService != null )        
        {
        	// The cache file is selected before any lookup below, so status and position come from
        	// this screen's cache.
        	this.episode.cacheService.switchCache( "Podcast12531_cache.dat" );
        	
			if ( this.episode.playlist != null ) 
			{
				AudioItem item = this.episode.playlist.getItem( this.episode.trackIndex );
			
				if ( item != null ) 
				{	
	       this.episode.updateFileStatus( item.getUri() );

	       if ( this.episode.audioService == null )
	       {
	    	   this.episode.syncSeekPosition( item.getUri() );
	       }
	       else 
	       {
				boolean samePlaylist = ( this.episode.playlist.isSamePlaylist( this.episode.audioService.getPlaylist() ) ); 
				// When the player holds this exact track, its own position is kept; otherwise the
				// saved position is loaded.
				boolean sameItem = ( samePlaylist && this.episode.audioService.getTrackIndex() == this.episode.trackIndex );
				
				if ( sameItem == false )
				{	this.episode.syncSeekPosition( item.getUri() );
	       		}
	       }  }       

	              
			    this.episode.updateDownloadMenu();

			}
        }
    }

    public final void onServiceDisconnected ( ComponentName className ) 
    {
        this.episode.cacheBound = false;
        this.episode.cacheService = null;
    }
    
    final Podcast12531_Episode episode;
}
