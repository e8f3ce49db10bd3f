package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the audio service and reconciles the local playlist with the one the
 * service holds.
 */
final class EpisodeServiceConnectionAlt implements ServiceConnection {

	final Podcast12524_Episode episode;


	EpisodeServiceConnectionAlt( final Podcast12524_Episode episode ) {

		this.episode = episode;
	}


	@Override
	public final void onServiceConnected( final ComponentName name, final IBinder service ) {
		// The binder must be a ServiceBinder; any other binder fails here with ClassCastException.
		episode.audioService = (AudioService) ( (ServiceBinder) service ).getService();

		if ( episode.audioService != null ) {
			// playerBound is set only once a service instance was obtained; a null service leaves
			// it unchanged.
			episode.playerBound = true;

			episode.updateSeekBar();

			if ( episode.playlist != null ) {
				final Playlist playlist = episode.audioService.getPlaylist();

				// Check if the service already has a playlist
				if ( playlist != null && playlist.size() != 0 ) {

					// Sync local playlist with service copy if its the same
					if ( episode.playlist.isSamePlaylist( playlist ) ) {
						// Taking the service's instance leaves both sides on one playlist, so the
						// index and state checks below read live values.
						episode.playlist = playlist;
					}

					// Don't start it over if the player is already playing this playlist
					else if ( playlist.getState() != PlaybackState.Preparing && playlist.getState() != PlaybackState.Playing &&
							playlist.getState() != PlaybackState.Paused ) {

						// Add the track to the player and start playing it
						episode.audioService.setPlaylist( episode.playlist );
						// A different playlist that is preparing, playing or paused keeps running;
						// only an idle one is replaced.
						episode.audioService.refresh();
					}
				} else {

					// Add the track to the player and start playing it
					episode.audioService.setPlaylist( episode.playlist );
					episode.audioService.refresh();
				}

				episode.invalidateOptionsMenu();

				// Check if the player is bound, the currently loaded track is what the player is paused on, and is the same currently loaded track
				if ( episode.audioService != null && episode.playlist.getCurrentIndex() == episode.trackIndex &&
						episode.audioService.state == PlaybackState.Paused ) {
					final AudioItem episodeItem = episode.playlist.getCurrentItem();

					if ( episodeItem != null && episodeItem.isSameAs( episode.audioService.getCurrentItem() ) ) {
						// The player is paused on this same item, so the timer is stopped.
						episode.stopTimer();
					}
				}
			} else {
				final Playlist playlist = episode.audioService.getPlaylist();

				if ( playlist != null && playlist.size() > 0 ) {

					if ( episode.audioService.getMode() == 2 ) {
						// This screen adopts the service playlist only if its class name equals
						// the owner name or contains the owner package.
						final String uri = episode.getClass().getName();

						// Check if the player's playlist belongs to this activity
						if ( uri.equals( playlist.getOwnerClass() ) || uri.contains( playlist.getOwnerTag() ) ) {

							// Allow player to continue playing the playlist
							episode.playlist = playlist;

							episode.showTrack( episode.playlist.getCurrentIndex() );
						}
					}
				}
			}
		}

	}


	@Override
	public final void onServiceDisconnected( ComponentName name ) {
		episode.playerBound = false;
		episode.audioService = null;
	}
}
