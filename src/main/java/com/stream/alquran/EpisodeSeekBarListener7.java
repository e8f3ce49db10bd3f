package com.stream.alquran;

import android.widget.SeekBar;

/**
 * Handles seek bar drags on the episode screen.
 */
final class EpisodeSeekBarListener7 implements SeekBar.OnSeekBarChangeListener {

	final Podcast12524_Episode episode;


	EpisodeSeekBarListener7( final Podcast12524_Episode episode ) {

		this.episode = episode;
	}


	@Override
	public final void onProgressChanged( final SeekBar seekBar, final int progress, final boolean fromUser ) {

		// Programmatic setProgress calls are ignored, so the progress loop never triggers a seek
		// or a save.
		if ( fromUser && episode.audioService != null ) {
			// A seek happens only when the player is on this playlist at trackIndex; otherwise
			// only the display and the saved value change.
			boolean isCurrentTrack = false;

			// Check if the player is still playing the old playlist which contains the current track
			if ( episode.playlist != null && episode.playlist.isSamePlaylist( episode.audioService.getPlaylist() ) ) {
				final int index = episode.audioService.getTrackIndex();

				// Check if the player's index is currently at the current track
				if ( index == episode.trackIndex ) {
					isCurrentTrack = true;
				}
			}

			// Check if it's the current track
			if ( isCurrentTrack ) {

				// Seek to the progress stated by the user
				episode.audioService.seekTo( progress );
			}

			// Update the time view with the progress position
			episode.setCurrentTimeText( TimeFormatter.formatMillis( progress ) );

			// Save the position for this item
			if ( episode.audioCache != null ) {
				// The dragged position is saved for this item even while the player is on another
				// track, so it can be restored later.
				episode.audioCache.putInt( episode.getCurrentUri(), progress );
			}
		}

	}


	@Override
	public final void onStartTrackingTouch( final SeekBar seekBar ) {}


	@Override
	public final void onStopTrackingTouch( final SeekBar seekBar ) {}
}
