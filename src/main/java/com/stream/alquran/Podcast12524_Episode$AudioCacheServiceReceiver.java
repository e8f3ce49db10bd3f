/*
 * Mirrors cache-service broadcasts onto one episode screen. Each action is matched by string and
 * filtered, so only events for the URI the screen shows take effect; for LOADED, only the screen's
 * own cache file counts. A matching event becomes status text, download-bar visibility and menu
 * refreshes, made through the Podcast12524_Episode fields and methods this receiver reaches into.
 * A finished or already-cached download also records its new cache state, with the player's
 * position when the service reports one. With the autoplay extra set, that branch also starts
 * playback through startPlayerService. The episode registers this receiver in onStart and
 * unregisters it in onStop, so it acts only while the screen is started.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12524_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {  
	/**
	 * Every branch reads and writes this activity's fields and views directly. Broadcasts
	 * registered without a handler arrive on the main thread, which is what allows that.
	 */
	final Podcast12524_Episode episode;                    

	public Podcast12524_Episode$AudioCacheServiceReceiver(Podcast12524_Episode e) {
		episode = e;
	}         
					
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		// LOADED carries a file name instead of a URI. Only the name the episode saves in onStop
		// matches, so a broadcast about another screen's cache file is ignored.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String cacheFilename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			
			if (cacheFilename != null) {
				if (cacheFilename.equals("Podcast12524_cache.dat")) {					
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			// The non-empty check matters because getCurrentUri returns an empty string when no
			// track is shown, and an empty URI would otherwise equal it.
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The progress bar is looked up once and kept on the activity; if the layout has
				// none, the hiding step is skipped.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
						
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
								
				episode.updateMenuItems();
							
				// With autoplay the track is marked PLAYING, its cache state is recorded, and the
				// player starts on this screen's track index with player type 2, the type the
				// episode puts in every play intent.
				if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)) {
					final Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.showStatus(CacheState.PLAYING);
								
					if (uri != null) {
						if (episode.audioCache != null && episode.playlist != null) {	
							// -1 stands for "no position known". It stays -1 without a bound
							// player, and then setItem stores only the state; otherwise putItem
							// stores the position with it.
							int position = -1;
									
							if (episode.audioService != null) {			
								position = episode.audioService.getPosition();		
							}
									
							if (position != -1) {			
								episode.audioCache.putItem(uri, position, CacheState.PLAYING);
							} else {			
								episode.audioCache.setItem(uri, CacheState.PLAYING);
							}								
						}
					}				
								
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					episode.startPlayerService(playIntent);
				} else {
					// Without autoplay the state becomes DOWNLOADED, and the position is stored
					// the same way as in the autoplay branch.
					episode.showStatus(CacheState.DOWNLOADED);
								
					if (uri != null) {
						if (episode.audioCache != null && episode.playlist != null) {	
							int position = -1;
									
							if (episode.audioService != null) {			
								position = episode.audioService.getPosition();		
							}
									
							if (position != -1) {			
								episode.audioCache.putItem(uri, position, CacheState.DOWNLOADED);
							} else {			
								episode.audioCache.setItem(uri, CacheState.DOWNLOADED);
							}								
						}
					}									
				}
			}		
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The deleted text is shown first, and StateUpdater is posted to run after 4500
				// ms, so the text stays up at least that long.
				episode.setStatusText(context.getString(R.string.status_deleted));					
					
				// The handler field is created with the activity, so this check does not skip the
				// post.
				if (episode.handler != null) {
					episode.handler.postDelayed(new StateUpdater(this), 4500L);
				}		
							
				// The toast uses the activity as its context, so it belongs to this screen rather
				// than to the receiver's context.
				Toast deleted = Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
				deleted.show();
			}			
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.showStatus(CacheState.CANCELLED);
									
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
						
				// A missing or empty message falls back to the generic ERROR label from
				// CacheState.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.showStatus(CacheState.ERROR);						
				}
	  			
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE names its track in the FILE extra rather than FROM_URI, but compares
			// it against the same current URI.
			String file = intent.getStringExtra("com.stream.alquran.extra.FILE");			
						
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {	
				String stateString = intent.getStringExtra("com.stream.alquran.extra.STATUS");
							
				if (stateString != null) {
					// valueOf needs the exact name of a CacheState constant; any other string
					// throws IllegalArgumentException out of onReceive.
					CacheState state = CacheState.valueOf(stateString);
									
					episode.showStatus(state);								
					episode.updateMenuItems();
				}
			}
		}
	}
}
