package com.stream.alquran;

/**
 * Refreshes the seek bar and time text from the player and re-posts itself every 1000 ms while
 * playback continues.
 */
final class EpisodeProgressTask2 implements Runnable {

	final Podcast12523_Episode episode;


	EpisodeProgressTask2( final Podcast12523_Episode episode ) {

		this.episode = episode;
	}


	@Override
	public final void run() {
		if ( episode.seekBar != null && episode.audioService != null ) {
			// Updates apply only when the player is on this playlist at currentTrack, so another
			// track's position never shows here.
			boolean isCurrentTrack = false;

			// Check if the player is playing or paused
			if ( episode.audioService.isPlaying() || episode.audioService.isPaused() ) {

				// Check if the player is still playing the old playlist which contains the current track
				if ( episode.playlist != null && episode.playlist.isSamePlaylist( episode.audioService.getPlaylist() ) ) {
					final int index = episode.audioService.getTrackIndex();

					// Check if the player's index is currently at the current track
					if ( index == episode.currentTrack ) {
						isCurrentTrack = true;
					}
				}

				// Check if it's the current track
				if ( isCurrentTrack ) {
					// Zero and negative positions both reset the display to 0:00.
					final int position = episode.audioService.getPosition();

					// Check if a position is available
					if ( position > 0 ) {

						// Update the seek bar progress
						episode.seekBar.setProgress( position );

						// Update the time view
						episode.setCurrentTimeText( TimeFormatter.formatMillis( position ) );
					} else {

						// Reset the seek bar progress
						episode.seekBar.setProgress( 0 );

						// Reset the time view
						episode.setCurrentTimeText( "0:00" );
					}
				}

				// Update the progress every one second to report to the user
				if ( episode.audioService.isPlaying() ) {
					// When playback is paused or stopped the loop ends, and progressUpdater must
					// be posted again to restart it.
					episode.seekBar.postDelayed( episode.progressUpdater, 1000 );
				}
			}
		}

	}
}
