package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast list screen to the cache service and hands that service to the adapter as its
 * status source.
 */
final class PodcastCacheConnection2 implements ServiceConnection {

	final Podcast12524 podcast;


	PodcastCacheConnection2( final Podcast12524 podcast ) {
		super();

		this.podcast = podcast;
	}


	@Override
	public final void onServiceConnected( final ComponentName name, final IBinder service ) {
		podcast.audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).getService();
		podcast.cacheServiceBound = true;

		// Set the cache file according to this activity
		podcast.audioCacheService.switchCache( "Podcast12524_cache.dat" );

		if ( podcast.audioService != null && podcast.playlist != null ) {

			// Check if the current playlist is loaded on the player and refresh player display
			if ( podcast.playlist.isSamePlaylist( podcast.audioService.getPlaylist() ) ) {
				// The player display is refreshed only when this screen's playlist is the one
				// loaded on the player.
				podcast.audioService.setPlayOnLoad( true );
			}
		}

		// Refresh the status display and duration display
		final PlaylistAdapter currentAdapter = (PlaylistAdapter) podcast.getListAdapter();

		if ( currentAdapter != null ) {
			currentAdapter.setStatusSource( podcast.audioCacheService );
		}

		( podcast.cacheLoadTask = new PodcastCacheRefreshTask( podcast ) ).execute();
	}


	@Override
	public final void onServiceDisconnected( final ComponentName name ) {
		podcast.cacheServiceBound = false;

		// On disconnect the playback listener is dropped and the adapter loses its status source, so
		// no row reads a service that is gone.
		podcast.playbackListener = null;
		final PlaylistAdapter currentAdapter = (PlaylistAdapter) podcast.getListAdapter();

		if ( currentAdapter != null ) {
			currentAdapter.setStatusSource( null );
		}
	}
}
