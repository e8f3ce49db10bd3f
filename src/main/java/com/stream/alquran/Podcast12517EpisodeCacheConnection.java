/*
 * On connect, stores the service and flags on Podcast12517_Episode and selects the podcast cache
 * file. It then refreshes status, position and menu for the item at trackIndex. On disconnect, it
 * clears the reference.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12517 episode screen to AudioCacheService and restores the shown track's status
 * and saved position.
 */
final class Podcast12517EpisodeCacheConnection implements ServiceConnection {
	final Podcast12517_Episode episode;

	Podcast12517EpisodeCacheConnection( Podcast12517_Episode episode ) {
		this.episode = episode;
	}

	public final void onServiceConnected( ComponentName name, IBinder service ) {
		episode.cacheService = (AudioCacheService) ( (ServiceBinder) service ).getService();
		episode.cacheBound = true;
		episode.cacheBinding = false;
		// A null service leaves the flags set but skips every refresh.
		if ( episode.cacheService == null )
			return;
		episode.cacheService.switchCache( "Podcast12517_cache.dat" );
		if ( episode.playlist != null ) {
			// When getItem yields null, only the menu items are refreshed.
			AudioItem item = episode.playlist.getItem( episode.trackIndex );
			if ( item != null ) {
				episode.refreshStatus( item.getUri() );
				// The stored position is restored only when the service is not playing this exact
				// track, so a live position is not overwritten.
				if ( episode.audioService == null
						|| ! episode.playlist.isSamePlaylist( episode.audioService.getPlaylist() )
						|| episode.audioService.getTrackIndex() != episode.trackIndex )
					episode.refreshProgress( item.getUri() );
			}
			episode.refreshMenuItems();
		}
	}

	public final void onServiceDisconnected( ComponentName name ) {
		episode.cacheBound = false;
		episode.cacheService = null;
	}
}
