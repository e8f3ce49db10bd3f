/*
 * Reacts to broadcasts from the audio cache service on behalf of the list activity it was built
 * with, reading and writing that activity's package-level fields directly. Status changes redraw
 * the list rows, and a finished or already-cached download may start playback of that track. A
 * deletion, a failed operation or a loaded cache file leads to a toast or a cache sync. The
 * activity creates and registers this receiver in onStart and unregisters it in onStop, so it runs
 * only while the activity is started.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12534$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12534 activity;
	
	public Podcast12534$AudioCacheServiceReceiver(Podcast12534 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast12534 activity = this.activity; 
		String action = intent.getAction();
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Cache state feeds the row layout, so any status change redraws every row; the
			// adapter is null until the activity has shown its first playlist.
			BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || 
				"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uriToLoad = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uriToLoad != null && uriToLoad.length() > 0) {
				// The URI is matched against the activity's playlist; -1 means the file belongs to
				// another playlist, and then AUTOPLAY is ignored even if the extra is true.
				int trackIndex = -1;
				if (this.activity.playlist != null) {
					trackIndex = this.activity.playlist.indexOfUri(uriToLoad);
				}
				boolean playDownload = false;
				if (trackIndex != -1) {
					playDownload = intent.getBooleanExtra(
							"com.stream.alquran.extra.AUTOPLAY", false);
				}
				if (playDownload) {
					// A bound service gets the playlist first, so TRACK_INDEX in the intent below
					// refers to this playlist. The PLAY intent is sent either way, and binding
					// afterwards connects the activity if it was not yet bound.
					if (this.activity.audioService != null) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.refresh();
						this.activity.audioService.setActive(true);			
					}
					Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, 
							this.activity, AudioService.class);
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", 
							trackIndex);
		    		playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 
		    				2);
					this.activity.startService(playIntent);
					this.activity.bindAudioService();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uriToLoad = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uriToLoad != null && uriToLoad.length() > 0) {
				// Only files from this playlist produce a toast; deletions of other URIs pass
				// silently.
				boolean isInPlaylist = false;
				if (this.activity.playlist != null) {
					int trackIndex = -1;
					trackIndex = this.activity.playlist.indexOfUri(uriToLoad);
					if (trackIndex != -1) {
						isInPlaylist = true;
					}
				}
				if (isInPlaylist) {
					Toast.makeText(this.activity, R.string.downloaded_file_deleted, 
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only the load of this activity's own cache file starts a CacheSyncTask4, which the
			// activity cancels in onStop.
			if (fileName != null && fileName.equals("Podcast12534_cache.dat")) {
				this.activity.cacheLoadTask = new CacheSyncTask4(this.activity);
				if (this.activity.cacheLoadTask != null) {
					this.activity.cacheLoadTask.execute();
				}
				BaseAdapter pla = (BaseAdapter) this.activity.getListAdapter();
				if (pla != null) {
					pla.notifyDataSetChanged();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			if (message != null && message.length() > 0) {
				Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}

}
