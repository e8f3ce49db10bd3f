package com.stream.alquran;

/**
 * Updates the seek bar and time text from the player position and re-posts itself every 1000 ms
 * while playing.
 */
final class PodcastProgressTask implements Runnable {

	final Podcast12524 podcast;


	PodcastProgressTask( final Podcast12524 podcast ) {

		this.podcast = podcast;
	}


	@Override
	public final void run() {
		if ( podcast.audioService != null ) {
			if ( podcast.seekBar != null ) {
				final int position = podcast.audioService.getPosition();

				// Check if a position is available
				if ( position != -1 ) {

					// Update the seek bar progress
					podcast.seekBar.setProgress( position );

					// Update the time view
					if ( podcast.currentTimeView != null ) podcast.currentTimeView.setText( TimeFormatter.formatMillis( position ) );
				} else {

					// Reset the seek bar progress
					podcast.seekBar.setProgress( position );

					// Reset the time view
					if ( podcast.currentTimeView != null ) podcast.currentTimeView.setText( "0:00" );
				}

				// Update the progress every one seconds to report to the user
				if ( podcast.audioService.isPlaying() ) {
					podcast.seekBar.postDelayed( podcast.progressUpdater, 1000 );
				}
			}
		}

	}
}
