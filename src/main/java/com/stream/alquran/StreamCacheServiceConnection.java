/*
 * Connects the cache service to the Podcast12536 screen. It stores the service, switches it to
 * that screen's own cache file, and gives it to the list adapter as the row status source. It then
 * starts a CacheCleanupTask2. On disconnect it drops the service and detaches it from the adapter.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StreamCacheServiceConnection implements ServiceConnection 
{
	StreamCacheServiceConnection(Podcast12536 podcast)
	{
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder) service;
		podcast.cacheService = (AudioCacheService) binder.getService();
		podcast.cacheServiceBound = true;
		// The file name differs from the Podcast12535 screen's, so each screen keeps separate
		// cache records.
		podcast.cacheService.switchCache("Podcast12536_cache.dat");
		
		if ((podcast.audioService != null) && 
				(podcast.playlist != null))
		{
			// Cache use is switched on only when the service already holds this playlist.
			if (podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist()))
			{
				podcast.audioService.setPlayOnLoad(true);
			}
		}
		
        /*
         * Update the playlist state.
         */
		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		
		if (adapter != null)
		{
			adapter.setStatusSource(podcast.cacheService);
		}
		
		// Started even when the audio service is not bound yet; the task reads the screen's fields
		// when it runs.
		podcast.cacheLoadTask = new CacheCleanupTask2(podcast);
		podcast.cacheLoadTask.execute();
	}

	public final void onServiceDisconnected(ComponentName className)
	{
		podcast.cacheServiceBound = false;
		// Nulled so that later users of cacheService can tell the service is gone.
		podcast.cacheService = null;

		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		
		if (adapter != null)
		{
			adapter.setStatusSource(null);
		}
	}
	
	private final Podcast12536 podcast;
}
