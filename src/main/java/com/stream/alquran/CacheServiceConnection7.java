/*
 * Connects the podcast screen to the cache service. On connect it stores the service and switches
 * it to the shared Podcast12526_cache.dat cache. It then sets the service as the adapter's status
 * source and starts a fresh CacheRefreshTask6. On disconnect it clears the service, the bound flag
 * and the adapter's status source.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection
{
	final Podcast12526 podcast;

	CacheServiceConnection7( Podcast12526 inPodcast )
	{
		this.podcast = inPodcast;
	}

	@Override
	public final void onServiceConnected( ComponentName name, IBinder service )
	{
		this.podcast.audioCacheService = (AudioCacheService) ( (ServiceBinder)service ).getService();
		this.podcast.audioCacheBound = true;

		this.podcast.audioCacheService.switchCache( "Podcast12526_cache.dat" );

		// Play-on-load is turned on only when the playback service already holds this same
		// playlist.
		if ( ( this.podcast.audioService != null ) && ( this.podcast.playlist != null ) &&
			( this.podcast.playlist.isSamePlaylist( this.podcast.audioService.getPlaylist() )) )
		{
			this.podcast.audioService.setPlayOnLoad( true );
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast.getListAdapter();
		if ( playlistAdapter != null )
			playlistAdapter.setStatusSource( this.podcast.audioCacheService );

		// Each connect makes a new task and overwrites cacheLoadTask; the previous task is not
		// cancelled here.
		this.podcast.cacheLoadTask = new CacheRefreshTask6( this.podcast );
		this.podcast.cacheLoadTask.execute();
	}

	@Override
	public final void onServiceDisconnected( ComponentName name )
	{
		this.podcast.audioCacheBound = false;
		this.podcast.audioCacheService = null;

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast.getListAdapter();
		if ( playlistAdapter != null )
			playlistAdapter.setStatusSource( null );
	}
}
