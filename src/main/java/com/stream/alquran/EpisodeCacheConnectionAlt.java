package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the cache service, switches to this screen's cache file and restores
 * saved progress for the shown track.
 */
final class EpisodeCacheConnectionAlt implements ServiceConnection {

	final Podcast12524_Episode episode;


	EpisodeCacheConnectionAlt( final Podcast12524_Episode episode ) {

		this.episode = episode;
	}


	@Override
	public final void onServiceConnected( final ComponentName name, final IBinder service ) {
		episode.audioCache = (AudioCacheService) ( (ServiceBinder) service ).getService();
		episode.cacheBound = true;

		if ( episode.audioCache != null ) {
			// The switch has to come before the status and progress reads below, so that they use
			// this screen's file.
			episode.audioCache.switchCache( "Podcast12524_cache.dat" );

			if ( episode.playlist != null ) {
				final AudioItem episodeItem = episode.playlist.getItem( episode.trackIndex );

				if ( episodeItem != null ) {

					// Check the status of the current item
					episode.refreshStatus( episodeItem.getUri() );

					if ( episode.audioService != null ) {
						boolean isCurrentTrack = false;

						// Check if the player is playing the old playlist which contains the current track
						if ( episode.playlist.isSamePlaylist( episode.audioService.getPlaylist() ) ) {
							final int index = episode.audioService.getTrackIndex();

							// Check if the player's index is currently at the current track
							if ( index == episode.trackIndex ) {
								isCurrentTrack = true;
							}
						}

						// Check if it's not the current track
						if ( !isCurrentTrack ) {
							// Saved progress is restored only when the player is not on this
							// track; otherwise the player's live position is kept.
							episode.updateProgressFor( episodeItem.getUri() );
						}
					} else {
						episode.updateProgressFor( episodeItem.getUri() );
					}
				}

				episode.updateMenuItems();
			}
		}

	}


	@Override
	public final void onServiceDisconnected( ComponentName name ) {
		episode.cacheBound = false;
		episode.audioCache = null;
	}
}
