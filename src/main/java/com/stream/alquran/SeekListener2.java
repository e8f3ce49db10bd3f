/*
 * Seek bar listener for Podcast12517_Episode; it reacts only to user drags made while the service
 * is set.
 */
package com.stream.alquran;

import android.widget.SeekBar;

/**
 * Seek bar listener of the Podcast12517 episode screen: a user drag seeks the service when it plays
 * this screen's track, shows the new time and stores it as the track's resume position.
 */
final class SeekListener2 implements SeekBar.OnSeekBarChangeListener {
	final Podcast12517_Episode episode;

	SeekListener2( Podcast12517_Episode episode ) {
		this.episode = episode;
	}

	public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
		if ( fromUser && episode.audioService != null ) {
			// The service seeks only when it holds this playlist at this trackIndex. Otherwise the
			// drag only sets the label and the stored position.
			if ( episode.playlist != null && episode.playlist.isSamePlaylist( episode.audioService.getPlaylist() )
					&& episode.audioService.getTrackIndex() == episode.trackIndex )
				episode.audioService.seekTo( progress );
			episode.setCurrentTimeText( TimeFormatter.formatMillis( progress ) );
			if ( episode.cacheService != null )
				episode.cacheService.putInt( episode.getCurrentFileUri(), progress );
		}
	}

	public final void onStartTrackingTouch( SeekBar seekBar ) {
	}

	public final void onStopTrackingTouch( SeekBar seekBar ) {
	}
}
