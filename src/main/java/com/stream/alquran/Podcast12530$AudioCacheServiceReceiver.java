/*
 * Reacts to cache-service broadcasts for the podcast list screen. Each action string selects one
 * branch, which reads extras from the intent and acts on the activity the receiver was built with.
 * Status changes and a reload of this screen's cache file redraw the list rows. A finished or
 * already-cached download can start playback of that track, deleting a listed file shows a notice,
 * and an error message is shown as a toast. The activity registers the receiver in onStart and
 * unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12530$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The screen whose playlist, adapter and audio service every branch reads and changes.
	 */
	final Podcast12530 activity;
	
	public Podcast12530$AudioCacheServiceReceiver(Podcast12530 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast12530 activity = this.activity;
		String action = intent.getAction();
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// The URI extra is matched against the activity's playlist. An empty URI, a missing
			// playlist or a URI not in the list (index -1) leaves nothing to do.
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0) {
				int position = -1;
				
				if (activity.playlist != null) {
					position = activity.playlist
							.indexOfUri(uri);
				}
				
				if (position != -1) {
					boolean autoPlay = intent.getBooleanExtra(
							"com.stream.alquran.extra.AUTOPLAY", false);
					
					// Only downloads requested with AUTOPLAY true start playback here; without it
					// this branch does nothing.
					if (autoPlay) {
						// The playlist is handed to a bound service first, so the TRACK_INDEX in
						// the play intent refers to the same list.
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setActive(true);
						}
						
						Intent playIntent = new Intent(
								"com.stream.alquran.audio.action.PLAY", null,
								activity, AudioService.class);
						playIntent.putExtra(
								"com.stream.alquran.extra.TRACK_INDEX",
								position);
						playIntent.putExtra(
								"com.stream.alquran.extra.PLAYER_TYPE",
								2);
						
						activity.startService(playIntent);
						// Binding afterwards attaches the activity to the service it just started;
						// bindAudioService skips this when it is already bound or binding.
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent
					.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (activity.playlist != null) {
					int position = activity.playlist
							.indexOfUri(uri);
					// The notice appears only for files that belong to this screen's playlist.
					if (position != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
				
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			
			// Only a reload of this screen's own cache file starts a CacheRefreshTask8. The task
			// is stored on the activity so that onStop can cancel it.
			if (filename != null && filename.equals("Podcast12530_cache.dat")) {
				activity.downloadTask = new CacheRefreshTask8(activity);
				if (activity.downloadTask != null) {
					activity.downloadTask.execute();
				}
				
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");		
			if (message != null && message.length() > 0) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
