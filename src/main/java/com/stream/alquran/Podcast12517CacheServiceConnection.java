/*
 * The cache connection's bound flag and binding flag are kept on the activity beside cacheService,
 * which the load task and the cache receiver read.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12517 list to AudioCacheService, gives it to the list adapter as status source
 * and starts a cache pass. Disconnecting undoes both.
 */
final class Podcast12517CacheServiceConnection implements ServiceConnection
{
	final Podcast12517 podcast;

	Podcast12517CacheServiceConnection(Podcast12517 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		podcast.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		podcast.cacheServiceBound = true;
		podcast.cacheServiceBinding = false;
		// Must come before the load task, which reads entries from whichever cache file is
		// selected.
		podcast.cacheService.switchCache("Podcast12517_cache.dat");

		// Caching is enabled only when the service holds this same playlist.
		if (podcast.audioService != null && podcast.playlist != null
				&& podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist()))
			podcast.audioService.setPlayOnLoad(true);

		// A list that is not yet bound gets no status source here.
		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		if (adapter != null)
			adapter.setStatusSource(podcast.cacheService);

		// A fresh task each time, since an AsyncTask instance runs only once.
		podcast.cacheLoader = new Podcast12517CacheLoadTask(podcast);
		podcast.cacheLoader.execute();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		podcast.cacheServiceBound = false;
		podcast.cacheServiceBinding = false;
		podcast.cacheSource = null;

		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		// The cast makes null select the setStatusSource overload that takes a CacheManager.
		if (adapter != null)
			adapter.setStatusSource((CacheManager) null);
	}
}
