/*
 * Reacts to broadcasts from the audio cache service on behalf of the podcast list activity it is
 * built with. Status changes and a loaded cache file redraw the list. A finished or already cached
 * download of a URI in the current playlist starts that track when the broadcast asks for
 * autoplay. Deletions and errors show toasts. The activity registers it in onStart and unregisters
 * it in onStop, so it acts only while that activity is started.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * BroadcastReceiver for the audio cache service's broadcasts.
 */
public class Podcast12531$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Activity whose playlist, audio service and list adapter every branch reads or updates.
	 */
	final Podcast12531 podcast;

	public Podcast12531$AudioCacheServiceReceiver(final Podcast12531 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast12531 ctx = podcast;
		String action = intent.getAction();
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// The adapter shows download state per row, so redrawing it brings the new state on
			// screen.
			BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// Only URIs found in the current playlist are acted on; a missing or empty extra, a
			// null playlist or an unknown URI (index -1) ends the branch quietly.
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0)) {
				int position = -1;
				if (podcast.playlist != null) {
					position = podcast.playlist.indexOfUri(uri);
				}
				if (position != -1) {
					// Autoplay is false unless the download request set it, as the
					// download-and-play context action does.
					boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
					if (autoPlay) {
						if (podcast.audioService != null) {
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.refresh();
							ctx.audioService.setActive(true);
						}
						// Plays by index into the playlist just handed to the service; player type
						// 2 matches the value the activity uses in its own play and bind intents.
						Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, ctx, AudioService.class);
						playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						ctx.startService(playIntent);
						// bindAudioService does nothing when a binding already exists or is under
						// way.
						podcast.bindAudioService();
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0)) {
				int position = -1;
				if (podcast.playlist != null) {
					position = podcast.playlist.indexOfUri(uri);
				}
				if (position != -1) {
					Toast.makeText(ctx, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only the cache file with exactly this name restarts the cache load task.
			if ((filename != null) && (filename.equals("Podcast12531_cache.dat"))) {
				podcast.startCacheLoadTask();
				BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			if ((message != null) && (message.length() > 0)) {
				Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
