/*
 * Reflects AudioCacheService broadcasts on the episode screen, but only for the track it currently
 * shows. Most actions are matched by comparing the FROM_URI or FILE extra with
 * episode.getCurrentUri(), and broadcasts about other tracks are dropped. LOADED is matched by
 * cache file name instead. A finished or already cached download hides the download bar and
 * records the cache state, with the playback offset when the audio service is bound. When the
 * AUTOPLAY extra is set, it also starts AudioService on the current track. It reads and writes the
 * activity's package-private fields directly, so their null checks are the shared rule.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12515_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose views and services this receiver updates. It is set once; the activity
	 * registers the receiver in onStart and unregisters it in onStop.
	 */
	final Podcast12515_Episode episode;
public Podcast12515_Episode$AudioCacheServiceReceiver (Podcast12515_Episode episode){
	this.episode = episode;
}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED names a cache file rather than a track. Only the file the activity saves in
		// onStop refreshes the menu items, because loaded states change which download actions
		// apply.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			if (filename != null && filename.equals("Podcast12515_cache.dat")) {
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String currentFile = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// The length check matters because getCurrentUri returns "" when no item is shown, so
			// an empty extra must not count as a match.
			if (currentFile != null && currentFile.length() > 0 && currentFile.equals(episode.getCurrentUri())) {
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String currentFile = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentFile != null && currentFile.length() > 0 && currentFile.equals(episode.getCurrentUri())) {
				// The bar is looked up lazily and may stay null if the layout has no such view.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
				// AUTOPLAY defaults to false. The download-and-play menu path sends true when it
				// starts the cache service by intent.
				boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
				if (autoplay) {
					Intent serviceIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.updateStatusText(CacheState.PLAYING);
					if (episode.cacheService != null && episode.playlist != null) {
						// -1 marks "no position known". A real position is only read while the
						// audio service is bound, e.g. getPosition() 30000 gives putItem(uri,
						// 30000, PLAYING), while an unbound service gives setItem(uri, PLAYING)
						// with no offset.
						int offset = -1;
						if (episode.audioService != null) {
							offset = episode.audioService.getPosition();
						}
						if (offset != -1) {
							episode.cacheService.putItem(currentFile, offset, CacheState.PLAYING);
						}
						else {
							episode.cacheService.setItem(currentFile, CacheState.PLAYING);
						}
					}
					serviceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrack);
					// Player type 2 is the only type that AudioServiceReceiver accepts in its
					// STATE_CHANGED handling.
					serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					// startPlayerService starts the service, then binds it if it is not bound yet
					// or syncs the seek bar if it is.
					episode.startPlayerService(serviceIntent);
				}
				else {
					episode.updateStatusText(CacheState.DOWNLOADED);
					if (episode.cacheService != null && episode.playlist != null) {
						int offset = -1;
						if (episode.audioService != null) {
							offset = episode.audioService.getPosition();
						}
						if (offset != -1) {
							episode.cacheService.putItem(currentFile, offset, CacheState.DOWNLOADED);
						}
						else {
							episode.cacheService.setItem(currentFile, CacheState.DOWNLOADED);
						}
					}
				}
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String currentFile = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentFile != null && currentFile.length() > 0) {
				if (currentFile.equals(episode.getCurrentUri())) {
					episode.setStatusMessage(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// EpisodeReceiverSyncRunnable runs 4.5 seconds after the deleted message
						// is shown.
						episode.handler.postDelayed(new EpisodeReceiverSyncRunnable(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			String currentFile = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentFile != null && currentFile.length() > 0 && currentFile.equals(episode.getCurrentUri())) {
				episode.updateStatusText(CacheState.CANCELLED);
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String currentFile = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentFile != null && currentFile.length() > 0 && currentFile.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty error text from the service is shown inside the error_message
				// string; otherwise the generic ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
				}
				else {
					episode.updateStatusText(CacheState.ERROR);
				}
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if (file != null && file.length() > 0) {
				if (file.equals(episode.getCurrentUri())) {
					String statusString = intent.getStringExtra("com.stream.alquran.extra.STATUS");
					if (statusString != null) {
						// Enum.valueOf throws IllegalArgumentException unless the extra is the
						// exact name of a CacheState constant.
						CacheState status = CacheState.valueOf(statusString);
						episode.updateStatusText(status);
						episode.updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
