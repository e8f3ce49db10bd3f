/*
 * Handles the AudioCacheService binding for the Podcast12537 list screen. On connect it stores the
 * service on the screen, switches the cache to this screen's file, gives it to the adapter as the
 * status source and starts the playlist load. On disconnect it clears the reference and the
 * adapter's source. The screen's fields are shared with Podcast12537ServiceConnection, which binds
 * the audio service separately.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service to the list screen, selects this screen's cache file and makes the
 * adapter read item status from it.
 */
final class Podcast12537CacheServiceConnection implements ServiceConnection {
	private final Podcast12537 podcast;

	Podcast12537CacheServiceConnection(Podcast12537 podcast) {
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		podcast.cacheServiceBound = true;
		// This runs before the adapter and the load task read cache state, so they see this
		// screen's file and not one left by another screen.
		podcast.audioCacheService.switchCache("Podcast12537_cache.dat");
		// Caching is switched on only when the service already holds this playlist.
		if (podcast.audioService != null && podcast.playlist != null
				&& podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist()))
			podcast.audioService.setPlayOnLoad(true);
		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		if (adapter != null)
			adapter.setStatusSource(podcast.audioCacheService);
		// The load is also started when the audio service connects, so each of the two bindings
		// triggers one load.
		Podcast12537.startPlaylistLoadTask(podcast);
	}

	public final void onServiceDisconnected(ComponentName className) {
		podcast.cacheServiceBound = false;
		podcast.audioCacheService = null;
		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		if (adapter != null)
			adapter.setStatusSource(null);
	}
}
