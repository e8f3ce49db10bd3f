/*
 * Reacts to AudioCacheService broadcasts for the Podcast12517 list by action name. Status changes
 * redraw the rows, and finished or already cached downloads may start playback. Deletions and
 * errors raise toasts, and a loaded cache file starts a new Podcast12517CacheLoadTask. All state
 * lives in the activity's playlist, audioService and cacheLoader fields, which the receiver reads
 * and writes directly.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Receives cached file notifications from AudioCacheService.
 */
public class Podcast12517$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The list activity whose fields every branch reads and writes. It is fixed at construction.
	 */
	final Podcast12517 activity;
	
	
	/**
	 * Constructor.
	 */
	public Podcast12517$AudioCacheServiceReceiver(Podcast12517 activity) {
		super();
		
		this.activity = activity;
	}

	
	/**
	 * Receives system broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast12517 act = activity;
		
		String action = intent.getAction();
		
		// A status change only redraws the rows.
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// A null adapter, before the list is bound, is skipped.
			BaseAdapter adapter = (BaseAdapter) act.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0) {
				// Only URIs in this playlist count. DOWNLOADED and ALREADY_IN_CACHE are treated
				// alike. Playback starts only if the request carried AUTOPLAY.
				int trackIndex = act.playlist != null ? act.playlist.indexOfUri(uri) : -1;
				
				// Example: a URI at position 4 of the playlist gives trackIndex 4, which is sent
				// as TRACK_INDEX so the service plays that entry.
				if (trackIndex != -1) {
					boolean autoplay = intent.getBooleanExtra(
							"com.stream.alquran.extra.AUTOPLAY", false);
					
					if (autoplay) {
						if (act.audioService != null) {
							// The service gets this playlist before the play intent, so the index
							// refers to the same list.
							act.audioService.setPlaylist(act.playlist);
							act.audioService.refresh();
							act.audioService.setActive(true);
						}
						
						Intent launchIntent = new Intent("com.stream.alquran.audio.action.PLAY",
								null, act, AudioService.class);
		
						launchIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						launchIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
		
						// The play intent is sent even without a bound service. bindAudioService
						// then connects unless a bind is already bound or pending.
						act.startService(launchIntent);
						
						act.bindAudioService();
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0) {
				// A deletion only informs the user, and only when the file belongs to this
				// playlist. Nothing else changes.
				if (act.playlist != null && act.playlist.indexOfUri(uri) != -1) {
					Toast.makeText(act, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String file = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			
			// Only this podcast's cache file triggers a reload. LOADED broadcasts for other files
			// are ignored.
			if (file != null && file.equals("Podcast12517_cache.dat")) {
				// A fresh task is made each time because an AsyncTask instance can execute only
				// once. The new task replaces cacheLoader.
				act.cacheLoader = new Podcast12517CacheLoadTask(act);
				
				if (act.cacheLoader != null) {
					act.cacheLoader.execute(new Void[0]);
				}
				
				// The rows are redrawn at once with the current data, before the task finishes.
				BaseAdapter adapter = (BaseAdapter) act.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			
			// Only non-empty error messages are shown.
			if (message != null && message.length() > 0) {
				Toast.makeText(act, message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
