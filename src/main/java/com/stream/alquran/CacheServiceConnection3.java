/*
 * Binds Podcast12516 to the audio cache service. On connect it stores the service, switches it to
 * the Podcast12516_cache.dat store, lets the list adapter read item status from it and starts a
 * CacheRefreshTask3 pass. On disconnect the adapter's status source is cleared.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection
{
	final Podcast12516 podcast;

	CacheServiceConnection3(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		podcast.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		podcast.cacheServiceBound = true;
		// switchCache runs before the refresh task is started below, so that pass reads this
		// screen's cache file.
		podcast.audioCacheService.switchCache("Podcast12516_cache.dat");


		if (podcast.audioService != null && 
				podcast.playlist != null && 
				podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist()))
		{
			podcast.audioService.setPlayOnLoad(true);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)podcast.getListAdapter();

		if (playlistAdapter != null)
			playlistAdapter.setStatusSource(podcast.audioCacheService);

		podcast.cacheLoadTask = new CacheRefreshTask3(podcast);
		podcast.cacheLoadTask.execute();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		podcast.cacheServiceBound = false;
		podcast.playbackListener = null;

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)podcast.getListAdapter();

		if (playlistAdapter != null)
			playlistAdapter.setStatusSource(null);
	}
}
