/*
 * Reflects audio-cache broadcasts on the episode screen it was built with. LOADED is acted on only
 * when its file name is the cache file that onStop saves. Every other action is acted on only when
 * its file extra equals the episode's current file, so events for other tracks are dropped. A
 * finished or already-cached download hides the download bar and records the new state in the
 * cache, along with the player position when a player is bound. When the AUTOPLAY extra is set, it
 * also asks AudioService to play the track. The remaining branches set the status line and refresh
 * the menu items through the episode's own methods.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12530_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Holds on to the activity so each callback can reach its views, services and playlist.
	 * onStart creates one of these and registers it, and onStop unregisters it.
	 */
	public Podcast12530_Episode$AudioCacheServiceReceiver(Podcast12530_Episode podcast12530_Episode) {
		super();
		episode = podcast12530_Episode;
	}

	@Override
	public void onReceive(
			final Context context, 
			Intent intent) {
		String action = intent.getAction();
		// Only a reload of the cache file that onStop writes refreshes the menu items, because the
		// load can change which files count as loaded.
		if("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			if(filename != null && filename.equals("Podcast12530_cache.dat"))
				episode.updateMenuItems();
		} else
		if("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// Empty URIs are rejected, so they can never match the empty name that getCurrentFile
			// returns when no track is shown.
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				episode.updateMenuItems();
			}
		} 
		else
		if("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				// The progress bar is looked up once and then cached on the episode, which the
				// download receiver shares. It stays null if the layout has no such view.
				if(episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				if(episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
				// AUTOPLAY defaults to false, so a broadcast without the extra only marks the file
				// as downloaded.
				boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
				if(autoplay) {
					Intent startPlay = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					// The status is set before the service is started. AudioServiceReceiver
					// replaces it once the player sends its own state broadcast.
					episode.setStatus(CacheState.PLAYING);
					if(from != null && episode.audioCacheService != null && episode.playlist != null) {
						// A value of -1 means no player is bound, and then setItem is called
						// without a position. Otherwise putItem also gets the player's position,
						// for example putItem(from, 42000, PLAYING) at 42 s.
						int seek = -1;
						if(episode.audioService != null)
							seek = episode.audioService.getPosition();
						if(seek != -1)
							episode.audioCacheService.putItem(from, seek, CacheState.PLAYING);
						else
							episode.audioCacheService.setItem(from, CacheState.PLAYING);
					}
					// The index and player type 2 here are the same pair that startPlayback sends,
					// so both paths address the same player.
					startPlay.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrack);
					startPlay.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					// startAndBind always starts the service and binds only when it is not already
					// bound.
					episode.startAndBind(startPlay);
				} else {
					episode.setStatus(CacheState.DOWNLOADED);
					if(from != null && episode.audioCacheService != null && episode.playlist != null) {
						int seek = -1;
						if(episode.audioService != null)
							seek = episode.audioService.getPosition();
						if(seek != -1)
							episode.audioCacheService.putItem(from, seek, CacheState.DOWNLOADED);
						else
							episode.audioCacheService.setItem(from, CacheState.DOWNLOADED);
					}
				}
			}
		} else
		if("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				// The deleted text is shown at once, and a CacheStateUpdater built from this
				// receiver is posted to run 4500 ms later.
				if(episode.handler != null)
					episode.handler.postDelayed(new CacheStateUpdater(this), 4500L);
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else
		if("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				episode.setStatus(CacheState.CANCELLED);
				episode.updateMenuItems();
			}
		} else
		if("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				String error = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty message is shown through the error_message format. Otherwise the
				// generic ERROR label from setStatus is used.
				if(error != null && error.length() > 0)
					episode.setStatusText(context.getString(R.string.error_message, error));
				else
					episode.setStatus(CacheState.ERROR);
				episode.updateMenuItems();
			}
		} else
		if("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if(file != null && file.length() > 0 && file.equals(episode.getCurrentFile())) {
				String statusString = intent.getStringExtra("com.stream.alquran.extra.STATUS");
				if(statusString != null) {
					// The STATUS extra must be the exact name of a CacheState constant, or valueOf
					// throws IllegalArgumentException. A null extra skips the update.
					CacheState status = CacheState.valueOf(statusString);
					episode.setStatus(status);
					episode.updateMenuItems();
				}
			}
		}
	}

	/**
	 * This is the activity whose fields and views every callback reads and writes. It is set once,
	 * in the constructor.
	 */
	final Podcast12530_Episode episode;
}
