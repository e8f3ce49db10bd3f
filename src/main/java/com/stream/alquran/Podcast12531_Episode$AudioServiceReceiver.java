/*
 * Keeps the episode screen in step with the audio service's broadcasts. STATE_CHANGED updates the
 * play and pause buttons, the timer and the status only when the service is on the shown track;
 * otherwise it resets the screen to an idle play state. POSITION_CHANGED moves the seek bar and
 * saves the position in the cache. TRACK_CHANGED loads the service's new track into the activity.
 * The receiver keeps no state of its own and reads the activity's package-level fields directly.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver responsible for monitoring audio service events.
 */
public class Podcast12531_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast12531_Episode episode;
	
	/**
	 * Create a new receiver instance.
	 * 
	 * @param episode		A reference to the parent object.
	 */
	public Podcast12531_Episode$AudioServiceReceiver( final Podcast12531_Episode episode ) {
		super();
		this.episode = episode;
	}

	/**
	 * Handle an intent from the audio service.
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive( final Context context, final Intent intent ) {
		final String action = intent.getAction();
		if ( "com.stream.alquran.broadcast.STATE_CHANGED".equals( action ) ) {
			final String state = intent.getStringExtra( "com.stream.alquran.extra.STATE" );
			// A missing PLAYER_TYPE reads as 0, so it can never match the 2 the activity puts on
			// its own intents.
			final int playerType = intent.getIntExtra( "com.stream.alquran.extra.PLAYER_TYPE", 0 );
			final AudioItem currentItem = intent.getParcelableExtra( "com.stream.alquran.extra.CURRENT_ITEM" );
			
			// All conditions must hold: player type 2, a playlist and a broadcast item, the
			// playlist's current index equal to the shown track, and the broadcast item the same
			// as that current item. For example, the service playing index 3 while index 5 is
			// shown falls to the reset branch.
			if ( playerType == 2 && this.episode.playlist != null && currentItem != null 
					&& this.episode.playlist.getCurrentIndex() == this.episode.trackIndex 
					&& currentItem.isSameAs( this.episode.playlist.getCurrentItem() ) ) {
				final PlaybackState playbackState = parsePlaybackState( state );
				if ( playbackState != null ) {
					Podcast12531_Episode.applyPlaybackState( this.episode, playbackState );
					
					// Only Playing refreshes the visibility of the "go to current track" option.
					if ( playbackState == PlaybackState.Playing ) {
						this.episode.updateMenuVisibility();
					}
				}
			} else {
				// Reset branch: seek bar to 0 and "0:00", the play button shown, and the time
				// display stopped from blinking.
				this.episode.resetProgress();
				Podcast12531_Episode.showPlayButton( this.episode );
				this.episode.showProgressTimer();
			}
			
		} else if ( "com.stream.alquran.broadcast.POSITION_CHANGED".equals( action ) ) {
			final String filename = intent.getStringExtra( "com.stream.alquran.extra.FILE" );
			if ( this.episode.isCurrentFile( filename ) ) {
				final int seekPosition = intent.getIntExtra( "com.stream.alquran.extra.SEEK_POSITION", 0 );
				if ( this.episode.getSeekBar() != null ) {
					this.episode.seekBar.setProgress( seekPosition );
					this.episode.setCurrentTimeText( TimeFormatter.formatMillis( seekPosition ) );
				}
				if ( this.episode.cacheService != null ) {
					// The position is saved per file, so syncSeekPosition can restore it when this
					// track is loaded again.
					this.episode.cacheService.putInt( filename, seekPosition );
				}
			}
			
		} else if ( "com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
			// Nothing to do.
			
		} else if ( "com.stream.alquran.broadcast.TRACK_CHANGED".equals( action ) ) {
			// The index is -1 when the extra is absent. The broadcast is acted on only when the
			// index differs from the shown track and the playlist accepts it as valid, and the
			// screen then follows the service to that track.
			final int trackIndex = intent.getIntExtra( "com.stream.alquran.extra.TRACK_INDEX", -1 );
			if ( trackIndex != this.episode.trackIndex 
					&& this.episode.playlist != null 
					&& this.episode.playlist.isValidIndex( trackIndex ) ) {
				Podcast12531_Episode.showTrack( this.episode, trackIndex );
			}
			
		} else if ( "com.stream.alquran.broadcast.ERROR".equals( action ) ) {
			// The error status is shown only while this activity holds an audio service reference.
			if ( this.episode.audioService != null ) {
				Podcast12531_Episode.showStatus( this.episode, CacheState.ERROR );
			}
		}
	}

	/**
	 * Parse a playback state name, returning null when it is missing or unknown.
	 */
	private static PlaybackState parsePlaybackState( final String state ) {
		if ( state == null ) {
			return null;
		}
		try {
			// The match is exact, so "playing" does not match Playing and yields null.
			return PlaybackState.valueOf( state );
		} catch ( final IllegalArgumentException iae ) {
			return null;
		}
	}
}
