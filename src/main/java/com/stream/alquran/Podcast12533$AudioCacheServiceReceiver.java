/*
 * Reacts to audio cache broadcasts for Podcast12533 by branching on the action string. A status
 * change or a load of this screen's cache file redraws the list. A finished or already-cached
 * download of a playlist track may start playback through AudioService. Deleting a playlist track
 * shows a toast, and a cache error shows its message. The playlist, services and adapter are read
 * from the activity on every broadcast, and each is null-checked before use.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Audio cache receiver
 */
public class Podcast12533$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Registered by Podcast12533 in onStart and unregistered in onStop.
	 */
	private final Podcast12533 podcast;

	public Podcast12533$AudioCacheServiceReceiver(Podcast12533 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Handle cache status changes
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Every row is redrawn so it shows the new status; nothing happens while no adapter is
			// set.
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// A missing or empty source URI drops the broadcast.
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				// Only URIs found in the current playlist are acted on. Broadcasts for other
				// tracks are ignored.
				int trackIndex = (podcast.playlist != null ? podcast.playlist.indexOfUri(uri) : -1);

				if (trackIndex != -1) {
					// Without the AUTOPLAY extra the download is recorded but not played.
					boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
					// Autoplay hands the playlist to the service and starts PLAY at the downloaded
					// track, then binds if no binding exists yet.
					if (autoplay) {
						// With no bound service the playlist hand-off is skipped, but the PLAY
						// intent below is still sent.
						if (podcast.audioService != null) {
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.refresh();
							podcast.audioService.setActive(true);
						}

						Intent serviceIntent;
						serviceIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
								podcast, AudioService.class);
						// The index sent is the one indexOfUri returned for the broadcast URI.
						serviceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						podcast.startService(serviceIntent);
						podcast.bindAudioService();
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				int trackIndex = (podcast.playlist != null ? podcast.playlist.indexOfUri(uri) : -1);

				if (trackIndex != -1) {
					// The toast appears only for tracks in the current playlist; the list itself
					// is not redrawn here.
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only the load of this podcast's cache file triggers a refresh. The task is stored on
			// the activity so onStop can cancel it.
			if (filename != null && filename.equals("Podcast12533_cache.dat")) {
				podcast.cacheRefreshTask = new CacheRefreshTask9(podcast);
				if (podcast.cacheRefreshTask != null) {
					podcast.cacheRefreshTask.execute();
				}

				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			// No special handling required
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			// An absent or empty error message shows no toast.
			String error = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			if (error != null && error.length() > 0) {
				Toast.makeText(podcast, error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
