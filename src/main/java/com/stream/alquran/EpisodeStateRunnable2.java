/*
 * Refreshes the episode screen's status display and download menu. A playing or paused audio
 * service shows PLAYING or PAUSED; otherwise the state stored in the cache for the current URI is
 * shown. With no usable service, only the menu is updated.
 */
package com.stream.alquran;

final class EpisodeStateRunnable2 implements Runnable 
{	
	/**
	 * Reaches the episode through the receiver this runnable is created for.
	 */
	EpisodeStateRunnable2 ( 
		Podcast12531_Episode$AudioCacheServiceReceiver cacheServiceReceiver 
	) 
	{
		this.receiver = cacheServiceReceiver;
    }

	public final void run () 
	{ 
		if ( this.receiver.episode.audioService != null ) 
		{
			if ( this.receiver.episode.audioService.isPlaying() ) 
			{
				Podcast12531_Episode.showStatus( this.receiver.episode , CacheState.PLAYING );
			}
			else if ( this.receiver.episode.audioService.isPaused() ) 
			{
				Podcast12531_Episode.showStatus( this.receiver.episode , CacheState.PAUSED );
			}
			else if ( this.receiver.episode.cacheService != null ) 
			{
				Podcast12531_Episode.showStatus( this.receiver.episode , this.receiver.episode.cacheService.loadItem( this.receiver.episode.getCurrentUri() ) );
			}	
		}
		else if ( this.receiver.episode.cacheService != null )
		{
			Podcast12531_Episode.showStatus( this.receiver.episode , this.receiver.episode.cacheService.loadItem( this.receiver.episode.getCurrentUri() ) );
		}	

		this.receiver.episode.updateDownloadMenu();	
	}
	
    final Podcast12531_Episode$AudioCacheServiceReceiver receiver;}
