/*
 * Receives broadcasts from the audio cache service for the list activity it was built with, and
 * turns them into list redraws, playback, toasts or a playlist reload. A status change redraws the
 * list. A finished or already-cached download of a URI in the shown playlist starts playback of
 * that track when the broadcast asks for autoplay. A deletion or an error shows a toast. A load of
 * the activity's cache data file starts the activity's playlist load task. The activity registers
 * this receiver in onStart and unregisters it in onStop, so it only acts while the activity is
 * started.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12537$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The owning activity; every branch reads or changes its playlist, its services and its list
	 * adapter directly.
	 */
	final Podcast12537 activity;

	public Podcast12537$AudioCacheServiceReceiver(Podcast12537 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast12537 activity = this.activity;
		String action = intent.getAction();

		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// A missing or empty URI extra is ignored, so such a broadcast never starts playback.
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if (this.activity.playlist != null) {
					index = this.activity.playlist.indexOfUri(fromUri);
				}
				// indexOfUri gives -1 for a URI outside the shown playlist, and the index stays -1
				// when there is no playlist, so those downloads cause nothing here.
				if (index != -1) {
					boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);

					if (autoPlay) {
						// When the audio service is bound, it is first given this playlist and
						// made active, so the PLAY intent's track index refers to this playlist.
						// When it is not bound, the intent is still sent and bindAudioService
						// connects afterwards.
						if (this.activity.audioService != null) {
							this.activity.audioService.setPlaylist(this.activity.playlist);
							this.activity.audioService.refresh();
							this.activity.audioService.setActive(true);
						}

						Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.activity, AudioService.class);
						playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						this.activity.startService(playIntent);
						this.activity.bindAudioService();
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				if (this.activity.playlist != null) {
					int index = this.activity.playlist.indexOfUri(filename);
					if (index != -1) {
						// Only deleting a track that belongs to the shown playlist produces the
						// toast.
						Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only the load of this activity's cache data file counts; loads of other files are
			// ignored.
			if (filename != null && filename.equals("Podcast12537_cache.dat")) {
				Podcast12537.startPlaylistLoadTask(this.activity);
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
