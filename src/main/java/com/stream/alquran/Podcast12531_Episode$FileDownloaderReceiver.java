/*
 * Shows file download progress on the episode screen from the file downloader's broadcasts. Each
 * handled action first checks that FROM_URI equals the activity's current URI, so progress for
 * other files is ignored. PROGRESS updates the status text and, when the size is known, the
 * progress bar. CANCELLED and ERROR show a final status and hide the bar. Each handled branch ends
 * by refreshing the download menu.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver responsible for monitoring file downloading events.
 */
public class Podcast12531_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast12531_Episode episode;
	
	/**
	 * Create a new receiver instance.
	 * 
	 * @param episode	A reference to the parent object.
	 */
	public Podcast12531_Episode$FileDownloaderReceiver( final Podcast12531_Episode episode ) {
		super();
		this.episode = episode;
	}

	/**
	 * Handle an intent from the file downloader.
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive( final Context context, final Intent intent ) {
		final String action = intent.getAction();
		if ( "com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					// Both extras default to 0 when missing.
					final long progress = intent.getLongExtra( "com.stream.alquran.extra.PROGRESS_BYTES", 0L );
					final long total = intent.getLongExtra( "com.stream.alquran.extra.TOTAL_BYTES", 0L );
					
					// With a known total, both the "x of y" text and the bar are updated; for
					// example, 1048576 of 4194304 bytes goes through downloading_x_of_y_bytesize.
					// With a total of 0, which covers an unknown or missing size, only the
					// received amount is shown and the bar is not touched.
					if ( total > 0 ) {
						this.episode.setStatusText( TimeFormatter.formatByteProgress( context, progress, total, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
						// Both values pass through TimeFormatter.toProgressUnits before reaching the
						// int-based progress bar.
						Podcast12531_Episode.updateDownloadProgress( this.episode, TimeFormatter.toProgressUnits( progress ), TimeFormatter.toProgressUnits( total ) );
					} else {
						this.episode.setStatusText( TimeFormatter.formatBytes( context, progress, context.getString( R.string.downloading_x_bytesize ) ) );
					}

					// The menu is refreshed on every progress event, so the cancel item follows
					// the cache's DOWNLOADING state as soon as it appears.
					this.episode.updateDownloadMenu();
				}
			}
		} else if ( "com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					// The cancelled status comes first; the bar is then hidden and the menu
					// recomputed, so Download can return if canDownload allows it.
					Podcast12531_Episode.showStatus( this.episode, CacheState.CANCELLED );
					Podcast12531_Episode.hideDownloadProgress( this.episode );
					this.episode.updateDownloadMenu();
				}
			}
		} else if ( "com.stream.alquran.FileDownloader.broadcast.ERROR".equals( action ) ) {
			final String fromUri = intent.getStringExtra( "com.stream.alquran.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 ) {
				if ( fromUri.equals( this.episode.getCurrentUri() ) ) {
					final String errorMessage = intent.getStringExtra( "com.stream.alquran.extra.ERROR_MESSAGE" );
					// A non-empty ERROR_MESSAGE is shown through error_message; otherwise the
					// generic ERROR label is used.
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						this.episode.setStatusText( context.getString( R.string.error_message, errorMessage ) );
					} else {
						Podcast12531_Episode.showStatus( this.episode, CacheState.ERROR );
					}
					// The bar is hidden on error as well as on cancel, so it never stays on screen
					// after a failed download.
					Podcast12531_Episode.hideDownloadProgress( this.episode );
					this.episode.updateDownloadMenu();
				}
			}
		}
	}
}
