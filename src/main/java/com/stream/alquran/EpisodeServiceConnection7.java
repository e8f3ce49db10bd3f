package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the audio service and reconciles its playlist with the one the
 * service already holds.
 */
final class EpisodeServiceConnection7 implements ServiceConnection {

	final Podcast12523_Episode episode;


	EpisodeServiceConnection7( final Podcast12523_Episode episode ) {

		this.episode = episode;
	}


	@Override
	public final void onServiceConnected( final ComponentName name, final IBinder service ) {
		// The binder must be a ServiceBinder; any other binder fails here with ClassCastException.
		episode.audioService = (AudioService) ( (ServiceBinder) service ).getService();

		if ( episode.audioService != null ) {
			episode.serviceBound = true;

			episode.updateProgressDisplay();

			// A local playlist is pushed to the player unless the service holds an equal one, or
			// another one that is preparing, playing or paused.
			if ( episode.playlist != null ) {
				final Playlist playlist = episode.audioService.getPlaylist();

				if ( playlist != null && playlist.size() != 0 ) {
					// Check if the player currently contains this playlist
					if ( episode.playlist.isSamePlaylist( playlist ) ) {
						// Taking the service's instance leaves both sides on one object, so the
						// index and state checks below read live values.
						episode.playlist = playlist;
					}

					// Don't start it over if the player is already playing this playlist
					else if ( playlist.getState() != PlaybackState.Preparing && playlist.getState() != PlaybackState.Playing &&
							playlist.getState() != PlaybackState.Paused ) {
						episode.audioService.setPlaylist( episode.playlist );
						episode.audioService.refresh();
					}
				} else {
					// Add the track to the player and start playing it
					episode.audioService.setPlaylist( episode.playlist );
					episode.audioService.refresh();
				}

				episode.invalidateOptionsMenu();

				// Check if the player is bound, the currently loaded track is what the player is paused on, and is the same currently loaded track
				if ( episode.audioService != null && episode.playlist.getCurrentIndex() == episode.currentTrack &&
						episode.audioService.state == PlaybackState.Paused ) {
					final AudioItem episodeItem = episode.playlist.getCurrentItem();

					if ( episodeItem != null && episodeItem.isSameAs( episode.audioService.getCurrentItem() ) ) {
						// The player is paused on this exact item, so the buffering display is
						// stopped.
						episode.stopBuffering();
					}
				}
			} else {
				// Without a local playlist, the screen takes over the service playlist only when
				// the owner name equals this class name or the owner package is contained in it.
				final Playlist playlist = episode.audioService.getPlaylist();

				if ( playlist != null && playlist.size() > 0 ) {

					if ( episode.audioService.getMode() == 2 ) {
						final String uri = episode.getClass().getName();

						// Check if the player's playlist belongs to this activity
						if ( uri.equals( playlist.getOwnerClass() ) || uri.contains( playlist.getOwnerTag() ) ) {

							// Allow player to continue playing the playlist
							episode.playlist = playlist;

							episode.loadTrack( episode.playlist.getCurrentIndex() );
						}
					}
				}
			}
		}

	}


	@Override
	public final void onServiceDisconnected( ComponentName name ) {
		episode.serviceBound = false;
		episode.audioService = null;
	}
}
