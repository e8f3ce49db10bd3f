package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast list screen to the audio service, syncs playlist and repeat mode, then
 * refreshes status and the menu.
 */
final class PodcastServiceConnection3 implements ServiceConnection {

	final Podcast12524 podcast;


	PodcastServiceConnection3( final Podcast12524 podcast ) {
		super();

		this.podcast = podcast;
	}


	@Override
	public final void onServiceConnected( final ComponentName name, final IBinder service ) {
		podcast.audioService = (AudioService) ( (ServiceBinder) service ).getService();
		podcast.audioServiceBound = true;

		if ( podcast.playlist != null && podcast.audioService != null ) {
			final Playlist playlist = podcast.audioService.getPlaylist();

			if ( playlist != null && playlist.size() != 0 ) {

				// Sync local playlist with service copy if its the same
				if ( podcast.playlist.isSamePlaylist( playlist ) ) {
					// Adopting the service instance puts the screen and the adapter on the live
					// playlist, and play() then resumes it.
					podcast.playlist = playlist;

					// Ensure the player is playing
					podcast.audioService.refresh();

					// Sync the download setting with the service
					podcast.audioService.setPlayOnLoad( Podcast12524.showDownloadActions );

					// Update the current playlist with the thumbnails and status lists
					final PlaylistAdapter currentAdapter = (PlaylistAdapter) podcast.getListAdapter();

					if ( currentAdapter != null ) {
						currentAdapter.setPlaylist( playlist );
					}
				}
			} else {

				// The service is unloaded so send previously played playlist
				podcast.audioService.setPlaylist( podcast.playlist );
				// An empty or missing service playlist is replaced by the local one before play()
				// starts it.
				podcast.audioService.refresh();

				// Only set the download setting on a new playlist
				podcast.audioService.setPlayOnLoad( Podcast12524.showDownloadActions );
			}

			( podcast.cacheLoadTask = new PodcastCacheRefreshTask( podcast ) ).execute();

			// needsPlaylistSync: a playback check held back for the service starts the first track
			// once.
			if ( podcast.needsPlaylistSync ) {
				podcast.playTrack( 0 );
				podcast.needsPlaylistSync = false;
			}
		}

		// Toggle the play/pause, stop, and seek buttons
		podcast.invalidateOptionsMenu();
	}


	@Override
	public final void onServiceDisconnected( final ComponentName name ) {
		podcast.audioServiceBound = false;
	}
}
