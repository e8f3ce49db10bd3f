/*
 * Turns audio cache service broadcasts into updates of the episode screen it was built with. The
 * LOADED branch matches the cache file name. Every other branch first checks that the broadcast's
 * URI equals the episode's current track URI, so events about other tracks are ignored. Finished
 * or already-cached downloads hide the download progress bar, refresh the menu and record the new
 * cache state, and start playback when the AUTOPLAY extra is true. Deletions, cancellations,
 * errors and status changes set the status text and refresh the menu. The episode registers this
 * receiver in onStart and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12521_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose views, menu items and service references every branch reads and changes.
	 */
	final Podcast12521_Episode episode;
	
	public Podcast12521_Episode$AudioCacheServiceReceiver(Podcast12521_Episode activity) {
		this.episode = activity;
	}
	
	public void onReceive(Context context, Intent intent) {
		String action;
		
		action = intent.getAction();
		// The episode saves its cache under this same file name in onStop, so a LOADED broadcast
		// for it means the stored states may have changed the menu.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName;
			
			fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			if ((fileName != null) && fileName.equals("Podcast12521_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// getCurrentUri returns an empty string when there is no track, so the length check
			// stops an empty extra from matching that.
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				{
					// The progress bar is looked up lazily and cached on the episode, because it
					// may not have been found yet.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
				}
				episode.updateMenuItems();
				if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)) {
					Intent playIntent;
					
					// PLAYER_TYPE 2 is the same value AudioServiceReceiver requires before it
					// applies state changes to this screen.
					playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					Podcast12521_Episode.displayStatus(episode, CacheState.PLAYING);
					{
						if ((fromUri != null) && ( episode.cacheService != null) ) {
							if ( episode.playlist != null) {
								int lastPosition;
								
								// -1 means "no position known", either because there is no audio
								// service or because the service reported -1. In that case only
								// the state is stored, not a position.
								lastPosition = -1;
								if (episode.audioService != null) {
									lastPosition = episode.audioService.getPosition();
								}
								if (lastPosition != -1) {
									episode.cacheService.putItem(fromUri, lastPosition, CacheState.PLAYING);
								} else {
									episode.cacheService.setItem(fromUri, CacheState.PLAYING);
								}
							}
						}
					}
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					Podcast12521_Episode.launchPlayback(episode, playIntent);
				} else {
					{
						// Without AUTOPLAY the file is only marked DOWNLOADED, with the service
						// position kept when one is known.
						Podcast12521_Episode.displayStatus(episode, CacheState.DOWNLOADED);
					}
					{
						if ((fromUri != null) && ( episode.cacheService != null) ) {
							if ( episode.playlist != null) {
								int lastPosition;
								
								lastPosition = -1;
								if (episode.audioService != null) {
									lastPosition = episode.audioService.getPosition();
								}
								if (lastPosition != -1) {
									episode.cacheService.putItem(fromUri, lastPosition, CacheState.DOWNLOADED);
								} else {
									episode.cacheService.setItem(fromUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					// Posts DelayedStatusReset to run 4500 ms (4.5 s) later, after the "deleted"
					// text has been on screen.
					episode.handler.postDelayed(new DelayedStatusReset(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				Podcast12521_Episode.displayStatus(episode, CacheState.CANCELLED);
				{
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				String message;
				
				message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty message is put into the error_message format; a missing or empty one
				// falls back to the generic ERROR label.
				if ((message != null) && (message.length() > 0)) {
					episode.setStatusText(context.getString(R.string.error_message, message));
				} else {
					Podcast12521_Episode.displayStatus(episode, CacheState.ERROR);
				}
				{
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String fromUri;
			
			// This action carries the URI in the FILE extra, not in FROM_URI.
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				String statusName;
				
				statusName = intent.getStringExtra("com.stream.alquran.extra.STATUS");
				if (statusName != null) {
					CacheState status;
					
					// CacheState.valueOf throws IllegalArgumentException for a name that matches
					// no constant, and nothing here catches it.
					status = CacheState.valueOf(statusName);
					Podcast12521_Episode.displayStatus(episode, status);
					{
						episode.updateMenuItems();
					}
				}
			}
		}
	}
}
