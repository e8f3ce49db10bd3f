/*
 * Reacts to audio cache service broadcasts for the podcast list activity passed in, which
 * registers it in onStart and unregisters it in onStop. A status change redraws the list. A
 * finished or already-cached download of a track in the shown playlist starts that track playing
 * when AUTOPLAY was requested. Deleting such a track, or a cache error, raises a toast. A load of
 * this podcast's own cache file starts a PodcastCacheRefreshTask. The activity's playlist,
 * audioService and cacheLoadTask fields are read and written directly.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12524$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast12524 podcast;

	public Podcast12524$AudioCacheServiceReceiver(
			Podcast12524 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Any row may have changed state, so the whole adapter is told to rebind. The adapter
			// is null until populateList first runs.
			BaseAdapter adapter = (BaseAdapter) podcast
					.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				// With no playlist the index is -1, the same as for a URI that is not in the list,
				// so downloads for other lists do not autoplay here.
				int trackIndex = podcast.playlist != null ? podcast.playlist
						.indexOfUri(fromUri) : -1;
				if (trackIndex != -1
						&& intent.getBooleanExtra(
								"com.stream.alquran.extra.AUTOPLAY", false)) {
					// A bound service first receives this playlist and is marked active, so the
					// TRACK_INDEX sent next refers to the list on screen.
					if (podcast.audioService != null) {

						podcast.audioService.setPlaylist(podcast.playlist);

						podcast.audioService.refresh();

						AudioService audioService = podcast.audioService;

						boolean resume = true;
						audioService.setActive(resume);
					}
					Intent serviceIntent = new Intent(
							"com.stream.alquran.audio.action.PLAY", null, podcast,
							AudioService.class);
					serviceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
							trackIndex);
					serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
							2);
					// PLAY has already been sent by startService even if the service is unbound.
					// startAudioService then binds unless a binding exists or is pending.
					podcast.startService(serviceIntent);

					podcast.startAudioService();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// The toast appears only for files that belong to a track of the shown playlist.
			if (fromUri != null && fromUri.length() > 0 && podcast.playlist != null
					&& podcast.playlist
							.indexOfUri(fromUri) != -1)
				Toast.makeText(podcast, R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG).show();

		} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent
					.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Loads of any other file name are ignored.
			if (filename != null && filename.equals("Podcast12524_cache.dat")) {
				podcast.cacheLoadTask = new PodcastCacheRefreshTask(
						podcast);
				if (podcast.cacheLoadTask != null)
					podcast.cacheLoadTask.execute();

				BaseAdapter adapter = (BaseAdapter) podcast
						.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String message = intent
					.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			if (message != null && message.length() > 0)
				Toast.makeText(podcast, message, Toast.LENGTH_LONG)
						.show();
		}
	}
}
