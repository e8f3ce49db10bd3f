/*
 * Connects the cache service to this screen. It stores the service, switches it to this screen's
 * cache file, and gives it to the list adapter as the row status source. It then starts a
 * CacheCleanupTask. On disconnect it drops the service and detaches it from the adapter.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Podcast12535CacheServiceConnection implements ServiceConnection
{
	Podcast12535CacheServiceConnection(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder) service;
		podcast.audioCacheService = (AudioCacheService) binder.getService();
		podcast.cacheBound = true;
		// The switch happens before the adapter and the cleanup read anything, so both see this
		// screen's records and not those of another cache file.
		podcast.audioCacheService.switchCache("Podcast12535_cache.dat");
		
		if ((podcast.audioService != null) && 
				(podcast.playlist != null))
		{
			// Cache use is switched on only when the service already holds this screen's playlist.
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
			adapter.setStatusSource(podcast.audioCacheService);
		}
		
		// Runs even if the audio service is not bound yet, in which case the task only checks the
		// downloaded flags.
		podcast.refreshTask = new CacheCleanupTask(podcast);
		podcast.refreshTask.execute();
	}

	public final void onServiceDisconnected(ComponentName arg0)
	{
		podcast.cacheBound = false;
		// With the field null, a cleanup task started later returns at once through its null
		// check.
		podcast.audioCacheService = null;
		

		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		
		if (adapter != null)
		{
			adapter.setStatusSource(null);
		}
	}
	
	private final Podcast12535 podcast;
}
