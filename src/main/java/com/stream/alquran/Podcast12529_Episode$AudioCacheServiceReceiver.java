/*
 * Turns AudioCacheService broadcasts into screen updates for the episode activity passed to the
 * constructor. onReceive branches on the intent action. Every action except LOADED and
 * STATUS_CHANGE acts only when its FROM_URI extra is non-empty and equals the episode's
 * getCurrentUri(), so events for other tracks are ignored. A matching event refreshes the status
 * text, the shared download progress bar, the options menu and the cache entry, and a finished
 * download can also start playback through the episode's startAndBind. The activity creates and
 * registers this receiver in onStart and unregisters it in onStop, so it only runs while the
 * activity is started.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12529_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose package-private fields and methods every branch reads and writes; it is
	 * set once by the constructor.
	 */
	final Podcast12529_Episode episode;
	
	public Podcast12529_Episode$AudioCacheServiceReceiver(Podcast12529_Episode episode) {
		this.episode = episode;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// LOADED is matched by file name rather than by URI, and the name compared is the one the
		// activity passes to saveCache in onStop.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			// get the filename associated to the action
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			
			// if the filename matches the filename in use...
			if (filename != null && filename.equals("Podcast12529_cache.dat")) {
				// update the menu options
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// update the menu options
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// look up the download progress bar if needed
				if (episode.downloadProgress == null) {
					// The bar is looked up on first use because neither receiver can assume it was
					// found earlier; the field is shared with the file downloader receiver, which
					// shows it during progress events.
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				
				// hide the progress bar
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				
				// The menu is refreshed here because a finished download changes which of the
				// download, cancel and delete items apply.
				episode.updateMenuItems();
				
				// determine whether to automatically play the file
				boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
				// AUTOPLAY defaults to false, so a DOWNLOADED or ALREADY_IN_CACHE broadcast
				// without the extra only marks the file as downloaded.
				if (autoPlay) {
					// create an intent to start playing the track
					Intent play = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.setStatusText(CacheState.PLAYING);
					
	        		// The cache entry is updated only when the cache is bound and a playlist
	        		// exists; with no cache the status text still changes but nothing is stored.
	        		if (uri != null && episode.audioCache != null && episode.playlist != null) {
		        		int seekPosition = -1;
		        		
		        		// if the audio service is available...
		        		if (episode.audioService != null) {
		        			// save the audio service's current seek position
		        			seekPosition = episode.audioService.getPosition();
		        		}
		        		
		        		// if the audio service's current seek position is available...
		        		if (seekPosition != -1) {
		        			// seekPosition stays -1 when no audio service is bound, which selects
		        			// setItem and records the state alone; any other value is stored with
		        			// the state through putItem.
		        			episode.audioCache.putItem(uri, seekPosition, CacheState.PLAYING);
		        		} else {
		        			episode.audioCache.setItem(uri, CacheState.PLAYING);
		        		}
	        		}
	        		
	        		// The track index and player type 2 match the PLAY intents built in
	        		// startPlaying, and the audio service receiver only applies state changes that
	        		// carry player type 2.
	        		play.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrack);
	        		play.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
	        		
	        		// begin playback of the downloaded file
	        		episode.startAndBind(play);
				} else {
					// Without autoplay the same cache update runs, but with DOWNLOADED instead of
					// PLAYING and without starting the service.
					episode.setStatusText(CacheState.DOWNLOADED);
					
					// save the updated file status
	        		if (uri != null && episode.audioCache != null && episode.playlist != null) {
		        		int seekPosition = -1;
		        		
		        		// if the audio service is available...
		        		if (episode.audioService != null) {
		        			// save the audio service's current seek position
		        			seekPosition = episode.audioService.getPosition();
		        		}
		        		
		        		// if the audio service's current seek position is available...
		        		if (seekPosition != -1) {
		        			episode.audioCache.putItem(uri, seekPosition, CacheState.DOWNLOADED);
		        		} else {
		        			episode.audioCache.setItem(uri, CacheState.DOWNLOADED);
		        		}
	        		}
				}
				
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The deleted message replaces the status text at once and stays until the delayed
				// task below runs.
				episode.setStatusMessage(context.getString(R.string.status_deleted));
				
				if (episode.handler != null) {
	    			// A CacheStateUpdateTask built with this receiver is posted to the activity's
	    			// handler and runs 4500 ms later.
	    			episode.handler.postDelayed(new CacheStateUpdateTask(this), 4500);
	    		}
				
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.setStatusText(CacheState.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					// A non-empty ERROR_MESSAGE is shown inside the error_message format; a
					// missing or empty one falls back to the generic ERROR label.
					episode.setStatusMessage(context.getString(R.string.error_message, message));
				} else {
					episode.setStatusText(CacheState.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI, but the match
			// against getCurrentUri() is the same.
			String identifier = intent.getStringExtra("com.stream.alquran.extra.FILE");
			
			if (identifier != null && identifier.length() > 0 && identifier.equals(episode.getCurrentUri())) {
				String nameStatus = intent.getStringExtra("com.stream.alquran.extra.STATUS");
				if (nameStatus != null) {
					// valueOf needs the exact CacheState constant name; a name that matches no
					// constant throws IllegalArgumentException out of onReceive.
					CacheState status = CacheState.valueOf(nameStatus);
					episode.setStatusText(status);
					episode.updateMenuItems();
				}
			}
		}
	}
	
} // Podcast12529_Episode$AudioCacheServiceReceiver
