package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Handles updates from the audio cache services, such as downloads or
 * deletions.
 */
public class Podcast12514$AudioCacheServiceReceiver extends BroadcastReceiver
	{
	/**
	 * Registered in the activity's onStart and unregistered in its onStop, so the activity is
	 * always alive when this runs.
	 */
	final Podcast12514 activity;

	public Podcast12514$AudioCacheServiceReceiver(Podcast12514 activity)
		{
		this.activity = activity;
		}

	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		// If the cache status changed
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
			// Notify the adapter of the change
			BaseAdapter trackAdapter = (BaseAdapter) activity.getListAdapter();
			if (trackAdapter != null)
				{
				trackAdapter.notifyDataSetChanged();
				}
			}
		// Else if a file was downloaded or was already in the cache
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
			// DOWNLOADED and ALREADY_IN_CACHE take the same path. Autoplay happens only when the
			// URI is in this playlist and the broadcast requested it.
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
				{
				// Get the index of the downloaded item
				int trackIndex = (activity.playlist != null) ? activity.playlist.indexOfUri(fromUri) : -1;
				// If the track is in the playlist and autoplay was requested
				if (trackIndex != -1 &&
						intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false))
					{
					// Tell the service to start playing the item
					if (activity.audioService != null)
						{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
						activity.audioService.setActive(true);
						}
					
					// Addressed to AudioService by class, so playback starts even while it is
					// unbound. bindAudioService then obtains a reference.
					Intent audioIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, activity,
							AudioService.class);
					audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					activity.startService(audioIntent);

					activity.bindAudioService();
					}
				}
			}
		// Else if a cached file was deleted
		else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
			{
			String filePath = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (filePath != null && filePath.length() > 0)
				{
				if (activity.playlist != null)
					{
					int index = activity.playlist.indexOfUri(filePath);
					if (index != -1)
						Toast.makeText(activity, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		// Else if the cache was loaded
		else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
			{
			// Update the adapter so existing files are reflected
			String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only this podcast's cache file triggers a reload. Other file names are ignored.
			if (fileName != null && fileName.equals("Podcast12514_cache.dat"))
				{
				// Load the cache on a background thread
				activity.cacheLoadTask = new CacheRefreshTask(activity);
				if (activity.cacheLoadTask != null)
					activity.cacheLoadTask.execute();
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null)
					{
					listAdapter.notifyDataSetChanged();
					}
				}
			}
		// Else if the cache download was cancelled
		else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
			{
			// Nothing to do
			}
		else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
			{
			// Display the error message to the user as a toast
			String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

			// A null or empty message shows nothing.
			if (message != null && message.length() > 0)
				{
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
