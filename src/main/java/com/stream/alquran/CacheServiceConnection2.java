/*
 * Binds the podcast screen to the audio cache service. On connect it stores the service on the
 * podcast, selects its cache file, points the list adapter at it and starts a CacheRefreshTask2
 * pass. On disconnect it clears the bound flag, the playlist listener and the adapter's status
 * source.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Anonymous callback implementation
final class CacheServiceConnection2 implements ServiceConnection
{
	final Podcast12515 podcast;
	
	CacheServiceConnection2(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder must be a ServiceBinder whose service is an AudioCacheService; any other type
		// throws ClassCastException here.
		this.podcast.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
		
		this.podcast.audioCacheBound = true;
		
		// The cache file is selected before the refresh task below, which queries this service's
		// items.
		this.podcast.audioCacheService.switchCache("Podcast12515_cache.dat");
		
		
		// Play-on-load is turned on only when the audio service holds the same playlist this
		// screen shows.
		if ((this.podcast.audioService != null) && (this.podcast.playlist != null) && (this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist())))
			this.podcast.audioService.setPlayOnLoad(true);
		
		PlaylistAdapter adapter = ((PlaylistAdapter)this.podcast.getListAdapter());
		if (adapter != null)
			adapter.setStatusSource(this.podcast.audioCacheService);
		
		this.podcast.cacheLoadTask = new CacheRefreshTask2(this.podcast);
		this.podcast.cacheLoadTask.execute();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		this.podcast.audioCacheBound = false;
		
		this.podcast.playlistListener = null;
		
		
		PlaylistAdapter adapter = ((PlaylistAdapter)this.podcast.getListAdapter());
		if (adapter != null)
			adapter.setStatusSource(null);
	}
}
