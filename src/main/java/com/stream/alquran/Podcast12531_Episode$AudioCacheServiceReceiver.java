/*
 * Turns audio cache broadcasts into screen updates for the episode activity passed to the
 * constructor. onReceive switches on the intent action. The LOADED branch compares a file name,
 * and every other branch first checks that the broadcast's file or URI extra equals
 * episode.getCurrentUri(), so events about other tracks are ignored. It then updates status text,
 * the download progress bar and the download menu through the activity's package-level fields and
 * static helpers. A finished download can also start playback by sending a PLAY intent to
 * AudioService. The activity registers this receiver in onStart and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * The receiver responsible for monitoring audio cache events.
 */
public class Podcast12531_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Activity whose widgets, fields and helpers every branch reads or updates.
	 */
	final Podcast12531_Episode episode;
	
	/**
	 * Create a new receiver instance.
	 * 
	 * @param episode	A reference to the parent object.
	 */
	public Podcast12531_Episode$AudioCacheServiceReceiver( final Podcast12531_Episode episode ) {
		super();
		this.episode = episode;
	}

	/**
	 * Handle an intent from the audio cache service.
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive( final Context context, final Intent intent ) {
		final String action = intent.getAction();
		if ( "com.stream.alquran.AudioCache.broadcast.LOADED".equals( action ) ) {
			final String filename = intent.getStringExtra( "com.stream.alquran.extra.FILENAME" );
			// Only a load of the cache file that the activity's onStop saves under this name
			// refreshes the menu, because updateDownloadMenu reads its item states from the cache.
			if ( filename != null && filename.equals( "Podcast12531_cache.dat" ) ) {
				this.episode.updateDownloadMenu();
			}
			
		} else if ( "com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			// A missing or empty URI is skipped before the compare, so an empty extra can never
			// match the empty string getCurrentUri() returns when no track is shown.
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					this.episode.updateDownloadMenu();
				}
			}
			
		} else if ( "com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals( action ) 
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					// The download is finished or the file was already cached, so the bar is
					// hidden and the menu is recomputed from the cache's current view of the file.
					Podcast12531_Episode.hideDownloadProgress( this.episode );
					
					this.episode.updateDownloadMenu();
					
					// AUTOPLAY defaults to false, so a broadcast without the extra only marks the
					// file as downloaded.
					final boolean autoplay = intent.getBooleanExtra( "com.stream.alquran.extra.AUTOPLAY", false );
					if ( autoplay ) {
						Intent playIntent = new Intent( "com.stream.alquran.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class );
						// The status is shown and stored as PLAYING before the PLAY intent goes
						// out. storeCacheState also records the service's position when an audio
						// service is bound. The intent carries the activity's trackIndex and
						// player type 2, the value AudioServiceReceiver requires before it applies
						// state changes.
						Podcast12531_Episode.showStatus( this.episode, CacheState.PLAYING );
						Podcast12531_Episode.storeCacheState( this.episode, fromUri, CacheState.PLAYING );
						playIntent.putExtra( "com.stream.alquran.extra.TRACK_INDEX", this.episode.trackIndex );
						playIntent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
						Podcast12531_Episode.startAudio( this.episode, playIntent );
					} else {
						Podcast12531_Episode.showStatus( this.episode, CacheState.DOWNLOADED );
						Podcast12531_Episode.storeCacheState( this.episode, fromUri, CacheState.DOWNLOADED );
					}
				}
			}
			
		} else if ( "com.stream.alquran.AudioCache.broadcast.DELETED".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					// The status text appears at once, as does the long toast.
					// EpisodeStateRunnable2 runs 4500 ms later on the activity's handler.
					this.episode.setStatusText( context.getString( R.string.status_deleted ) );
					if ( this.episode.handler != null ) {
						this.episode.handler.postDelayed( new EpisodeStateRunnable2( this ), 4500L );
					}
					Toast.makeText( this.episode, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
				}
			}
			
		} else if ( "com.stream.alquran.AudioCache.broadcast.CANCELLED".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					Podcast12531_Episode.showStatus( this.episode, CacheState.CANCELLED );
					this.episode.updateDownloadMenu();
				}
			}
			
		} else if ( "com.stream.alquran.AudioCache.broadcast.ERROR".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					final String errorMessage = intent.getStringExtra( "com.stream.alquran.extra.ERROR_MESSAGE" );
					// A non-empty ERROR_MESSAGE is shown through the error_message format string;
					// a missing or empty one falls back to the generic ERROR label.
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						this.episode.setStatusText( context.getString( R.string.error_message, errorMessage ) );
					} else {
						Podcast12531_Episode.showStatus( this.episode, CacheState.ERROR );
					}
					this.episode.updateDownloadMenu();
				}
			}
			
		} else if ( "com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
			// STATUS_CHANGE carries its file under FILE rather than FROM_URI, but it is compared
			// with the current URI in the same way.
			final String filename = intent.getStringExtra( "com.stream.alquran.extra.FILE" );
			if ( filename != null && filename.length() > 0 ) {
				if ( filename.equals( this.episode.getCurrentUri() ) ) {
					final String statusStr = intent.getStringExtra( "com.stream.alquran.extra.STATUS" );
					if ( statusStr != null ) { 
						CacheState status = null;
						try {
							// valueOf needs the exact constant name: "DOWNLOADING" gives
							// CacheState.DOWNLOADING. Any other text throws
							// IllegalArgumentException, status stays null, and the broadcast is
							// dropped.
							status = CacheState.valueOf( statusStr );
						} catch ( final IllegalArgumentException iae ) {
							status = null;
						}
						if ( status != null ) {
							Podcast12531_Episode.showStatus( this.episode, status );
							this.episode.updateDownloadMenu();
						}
					}
				}
			}
		}
	}
}
