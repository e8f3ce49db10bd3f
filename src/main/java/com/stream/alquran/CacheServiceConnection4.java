/*
 * Binds the audio cache service to the playlist screen. On connect it stores the service, selects
 * this screen's cache file, makes the service the list adapter's status source and starts a
 * CacheLoadTask. On disconnect it clears the bound flag and nowPlaying and detaches the adapter.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {

	final Podcast12521 podcast;
        
        CacheServiceConnection4(final Podcast12521 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		this.podcast.cacheServiceBound = true;
		// The cache file is selected before the adapter and the load task are handed the service.
		this.podcast.audioCacheService.switchCache("Podcast12521_cache.dat");

		if (this.podcast.audioService != null && this.podcast.playlist != null) {
                    // Play-on-load is turned on only when the audio service already holds this
                    // playlist.
                    if (this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist())) {
                        this.podcast.audioService.setPlayOnLoad(true);
                    }
                }

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.podcast.getListAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setStatusSource(this.podcast.audioCacheService);
                }

		(this.podcast.cacheLoadTask = new CacheLoadTask(this.podcast)).execute();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		this.podcast.cacheServiceBound = false;
		this.podcast.nowPlaying = null;

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.podcast.getListAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setStatusSource(null);
                }
	}
}
