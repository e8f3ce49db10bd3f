/*
 * Reacts to broadcasts from the audio cache service on behalf of the list activity it was built
 * with. Status changes and a loaded cache file redraw the list. A finished or already cached
 * download of a track in the current playlist can start playback, but only when the download asked
 * for autoplay. Deletions and errors raise toasts. onStart creates and registers it and onStop
 * unregisters it, so it runs only while the activity is started.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12521$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12521 activity;
	public Podcast12521$AudioCacheServiceReceiver(final Podcast12521 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
    	// The adapter was given the cache service as its status source in updateListAdapter, so a
    	// redraw is enough to show the new download state.
    	if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
        } else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
        		// The index stays -1 when there is no playlist, which skips autoplay below.
        		int index = -1;
        		if (activity.playlist != null) {
        			index = activity.playlist.indexOfUri(uri);
        		}
        		// Playback starts only for a URI found in this playlist whose download was
        		// requested with AUTOPLAY true, as the download-and-play context action does.
        		if (index != -1 && intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)) {
        			// A bound service is switched to this playlist first, so the TRACK_INDEX in
        			// the PLAY intent refers to the same list.
        			if (activity.audioService != null) {
        				activity.audioService.setPlaylist(activity.playlist);
        				activity.audioService.refresh();
        				final AudioService service = activity.audioService;
        				service.setActive(true);
        			}
        			// The PLAY intent is sent even when the service is not bound yet.
        			// bindAudioService then connects unless a connection exists or one is pending.
        			Intent notificationIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, activity, AudioService.class);
        			notificationIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
        			notificationIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
        			activity.startService(notificationIntent);
        			activity.bindAudioService();
        		}
        	}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && activity.playlist != null) {
				int index = activity.playlist.indexOfUri(uri);
				if (index != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String name = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only the cache file named for this screen starts a new CacheLoadTask. The task is
			// stored on the activity so that onStop can cancel it.
			if (name != null && name.equals("Podcast12521_cache.dat")) {
            	activity.cacheLoadTask = new CacheLoadTask(activity);
            	if (activity.cacheLoadTask != null) {
            		activity.cacheLoadTask.execute();
            	}
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
