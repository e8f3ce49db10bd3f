/*
 * On connect it stores the audio cache service, selects this screen's cache file, and asks the
 * player to play on load when it already holds this screen's list. It also points the list adapter
 * at the cache for row status and starts a PodcastCacheSyncTask. On disconnect it clears the
 * service and detaches the adapter from it.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection5 implements ServiceConnection  
{
	PodcastCacheConnection5 ( Podcast12532 _podcast ) 
	{
		this.podcast = _podcast;
	}

	public final void onServiceConnected ( ComponentName className, IBinder service  ) 
	{

		// Cast the IBinder and get the AudioCacheService instance
		ServiceBinder binder = (ServiceBinder) service;
		this.podcast.audioCacheService = (AudioCacheService) binder.getService();
		this.podcast.audioCacheBound = true;
		this.podcast.audioCacheService.switchCache( "Podcast12532_cache.dat" );

		if ( this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.isSamePlaylist( this.podcast.audioService.getPlaylist() ) == true ) 
		{
			this.podcast.audioService.setPlayOnLoad( true );
		}	
		
			PlaylistAdapter listAdapter = (PlaylistAdapter) this.podcast.getListAdapter();
			
			if ( listAdapter != null ) 
			{	
				listAdapter.setStatusSource( this.podcast.audioCacheService ); 
			
			}
			// The sync task reads audioCacheService, so it is started only after the service has
			// been stored above.
			this.podcast.trackInfoTask = new PodcastCacheSyncTask( this.podcast );
			this.podcast.trackInfoTask.execute();
	}

	public final void onServiceDisconnected ( ComponentName className ) 
	{
		this.podcast.audioCacheBound = false;
		this.podcast.audioCacheService = null;
		PlaylistAdapter listAdapter = (PlaylistAdapter) this.podcast.getListAdapter();
		
		if ( listAdapter != null ) 
		{	
			listAdapter.setStatusSource( null ); 
		
		}
	}
	
	final Podcast12532 podcast;
}
