/*
 * Dispatches cache service broadcasts to one Podcast12526 activity by action. Status changes and
 * this activity's own cache file being loaded redraw the list. A finished or already-cached
 * download from this playlist can start playback when autoplay was requested. Deletions and errors
 * raise toasts, and cancellations are ignored. The activity's playlist, audioService and
 * cacheLoadTask fields are read or replaced directly.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Receives cache service broadcasts for one activity. It is registered in onStart and unregistered
 * in onStop.
 */
public class Podcast12526$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12526 activity;

	public Podcast12526$AudioCacheServiceReceiver(final Podcast12526 theActivity) {
		activity = theActivity;
	}

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast12526 activity = this.activity;
		final String action = intent.getAction();
		
		// Any status change only redraws the rows, which read their status from the adapter.
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// A missing or empty URI extra ends the branch with no action.
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				// Determine if the downloaded file is part of the playlist
				int downloadedFileIndex = -1;
		        if (activity.playlist != null) {
		        	downloadedFileIndex = activity.playlist.indexOfUri(uri);
		        }
				
		        // indexOfUri gives -1 for a URI outside this playlist, so downloads for other
		        // lists never start playback here.
		        if (downloadedFileIndex != -1) {
		        	// Plays only when the file belongs to this playlist and the download asked for
		        	// autoplay.
		        	if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)) {
		        		if (activity.audioService != null) {
		        			// The service gets this playlist first, so TRACK_INDEX points into
		        			// this list.
		        			activity.audioService.setPlaylist(activity.playlist);
		        			activity.audioService.refresh();
		        			// refresh and setActive run before the PLAY intent, as playTrack does,
		        			// and are skipped when the service is not bound.
		        			activity.audioService.setActive(true);
		        		}
			        	// Play the downloaded item
			            Intent audioIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, activity, AudioService.class);
			            audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", downloadedFileIndex);
			            // PLAYER_TYPE 2 is the same value that bindAudioService and the play
			            // button send.
			            audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			            activity.startService(audioIntent);
			            // Binds in case the service was not connected yet; the call does nothing
			            // when already bound.
			            activity.bindAudioService();
		        	}
		        }
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (activity.playlist != null && activity.playlist.indexOfUri(uri) != -1) {
					// Only files from this playlist raise the deleted toast; other deletions pass
					// silently.
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			final String cacheFileName = Podcast12526.CACHE_FILE;
			// Only the cache file named by this activity triggers a refresh. The task is kept in
			// the activity so onStop can cancel it.
			if (fileName != null && fileName.equals(cacheFileName)) {
		        activity.cacheLoadTask = new CacheRefreshTask6(activity);
		        if (activity.cacheLoadTask != null) {
		        	activity.cacheLoadTask.execute();
		        }
		        
				// The rows are redrawn at once, without waiting for the refresh task to finish.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			/* Nothing to do */
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			// Only non-empty error messages are shown.
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
