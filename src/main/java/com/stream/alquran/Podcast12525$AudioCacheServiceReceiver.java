/*
 * Turns the audio cache service's broadcasts into screen updates or playback for one Podcast12525
 * activity. Status changes and a finished cache load redraw the list through the activity's
 * adapter. A download that finished, or a file that was already cached, starts playback of its
 * track only when the URI is in the activity's playlist and the broadcast asked for autoplay.
 * Deletions and errors are shown as toasts. All state that is read or changed lives on the
 * activity, which registers this receiver in onStart and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12525$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	public Podcast12525$AudioCacheServiceReceiver(Podcast12525 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Activity whose fields and services every branch reads; it is set once by the constructor.
	 */
	final Podcast12525 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast12525 podcast = activity;
		String action = intent.getAction();
		// STATUS_CHANGE only asks the adapter to rebuild its rows from the current data.
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				boolean collection = false;
				int trackIndex = -1;
				// collection first means "a playlist exists" and is reused below for the autoplay
				// flag. trackIndex stays -1 when there is no playlist or the URI is not in it, and
				// then nothing is played.
				if (activity.playlist != null) {
					collection = true;
					trackIndex = activity.playlist.indexOfUri(filename);
				}
				if (collection
					&& trackIndex != -1) {
					// Autoplay defaults to false, so a plain download never starts playback.
					collection = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);

					if (collection) {
						// The bound service is pointed at this playlist first, so the TRACK_INDEX
						// in the PLAY intent refers to the right list. If the service is not bound
						// yet, this step is skipped and only the two calls below run.
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setActive(true);
						}

						// PLAYER_TYPE 2 is the same value the activity sends from
						// startAudioService and from its play button.
						Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, activity, AudioService.class);
						playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
							2);

						activity.startService(playIntent);
						// Binds the activity to AudioService unless a bind is already done or
						// pending.
						activity.startAudioService();
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				// The toast is shown only for files that belong to the current playlist.
				if (activity.playlist != null && activity.playlist.indexOfUri(filename) != -1) {
					Toast.makeText(activity,
						R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only this podcast's cache file triggers a resync, and LOADED broadcasts for other
			// files are ignored. The new CacheSyncTask2 replaces any earlier reference, and onStop
			// cancels whatever task is stored here.
			if (filename != null && filename.equals("Podcast12525_cache.dat")) {
				activity.cacheLoadTask = new CacheSyncTask2(activity);
				if (activity.cacheLoadTask != null)
					activity.cacheLoadTask.execute();
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			// nothing to do
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			// Missing or empty messages are dropped, so no blank toast appears.
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

}
