/*
 * Routes audio-cache broadcasts to the episode screen it was built with. Each action is filtered
 * so that only broadcasts about the shown episode reach the screen: most match on its URI, and
 * LOADED matches on the cache file name. Other broadcasts are ignored. Matching events update the
 * status text, hide the download progress bar and refresh the download menu items. When a finished
 * download carries the autoplay extra, the receiver records the item's state and playback position
 * in the cache and then starts the audio service for the shown track.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12522_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Episode activity whose views, cache, service, playlist and handler fields this receiver
	 * reads and writes directly; it is set once in the constructor and used for every broadcast.
	 */
	final Podcast12522_Episode episode;
	
	public Podcast12522_Episode$AudioCacheServiceReceiver(Podcast12522_Episode episode2) {
		episode = episode2;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			// Check that this broadcast is intended for us
			String fromFilename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// LOADED carries a cache file name instead of a URI, so only the name the activity
			// saves in onStop counts as this screen's cache.
			if (fromFilename != null && fromFilename.equals("Podcast12522_cache.dat")) {
				episode.updateDownloadMenu();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			// Force update to cache status UI
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// getCurrentUri returns an empty string when no track is shown, so the non-empty check
			// keeps an empty extra from matching in that case.
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.updateDownloadMenu();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// Update visual controls once the task is complete
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// The progress bar is looked up on first use and kept in the activity field; if
				// the layout has none, only the menu is refreshed.
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateDownloadMenu();
				
				// A missing AUTOPLAY extra counts as false, so playback starts only for a download
				// that asked for it.
				boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
				if (autoplay) {
					Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY",
							null,
							episode.getApplicationContext(),
							AudioService.class);
					episode.setStatus(CacheState.PLAYING);
					// Save initial position
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						// -1 means no position is known. With a bound service, its current
						// position is stored together with the state; otherwise only the state is
						// set and any stored position is left as it was.
						int currentSeekPosition = -1;
						if (episode.audioService != null) {
							// Store the current playback position
							currentSeekPosition = episode.audioService.getPosition();
						}
						if (currentSeekPosition != -1)
							episode.audioCache.putItem(fromUri, currentSeekPosition, CacheState.PLAYING);
						else
							episode.audioCache.setItem(fromUri, CacheState.PLAYING);
					}
					// The track index and player type 2 tell the service which playlist entry to
					// play, the same pair that startPlayback sends.
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					episode.startAudioService(playIntent);
				} else {
					// Store state only
					episode.setStatus(CacheState.DOWNLOADED);
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						int currentSeekPosition = -1;
						if (episode.audioService != null) {
							// Store the current playback position
							currentSeekPosition = episode.audioService.getPosition();
						}
						if (currentSeekPosition != -1)
							episode.audioCache.putItem(fromUri, currentSeekPosition, CacheState.DOWNLOADED);
						else
							episode.audioCache.setItem(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			// Check that the deleted file belongs to the episode we are looking at
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// The status line shows the deleted message at once, and the runnable built with
				// this receiver is posted to run 4500 ms later.
				episode.setStatusMessage(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					episode.handler.postDelayed(new EpisodeCacheStateRunnable2(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Cancelled from cache only
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.setStatus(CacheState.CANCELLED);
				episode.updateDownloadMenu();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty message from the cache is wrapped in the error_message format
				// string; without one, the generic ERROR state label is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					String errorFormatted = context.getString(R.string.error_message, errorMessage);
					episode.setStatusMessage(errorFormatted);
				} else {
					episode.setStatus(CacheState.ERROR);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Check file status
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			// Unlike the other actions, this one takes the URI from the FILE extra.
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String statusName = intent.getStringExtra("com.stream.alquran.extra.STATUS");
				if (statusName != null) {
					// STATUS must be the exact name of a CacheState constant, because valueOf
					// throws IllegalArgumentException for any other string.
					CacheState state = CacheState.valueOf(statusName);
					episode.setStatus(state);
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
