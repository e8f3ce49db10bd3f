package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Broadcast receiver to receive audio cache messages.
 */
public class Podcast12535$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * This broadcast receiver's parent activity.
	 */
	final Podcast12535 podcast;

	/**
	 * The coupling between the parent and its broadcast receiver.
	 * @param parent the parent activity
	 * @see #podcast
	 */
	public Podcast12535$AudioCacheServiceReceiver(Podcast12535 parent)
	{
		super();

		podcast = parent;
	}

	/**
	 * Receive a broadcast audio cache intent.
	 * @param context the application context
	 * @param intent the intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache broadcasts for every playlist arrive here. Those carrying a URI act only when the
		// URI is in this playlist.
		final String action = intent.getAction();

		// Update the list to display the track download being queued
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		// Start playing the downloaded track if requested
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (filename != null && filename.length() > 0)
			{
				int selectedIndex = -1;

				if (podcast.playlist != null)
				{
					selectedIndex = podcast.playlist.indexOfUri(filename);
				}	
				if (selectedIndex != -1)
				{
					// Playback starts only when AUTOPLAY was requested. A bound service is given
					// this playlist first.
					boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
					if (autoplay)
					{
						if (podcast.audioService != null)
						{
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.refresh();
							podcast.audioService.setActive(true);
						}
						final Intent serviceIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, podcast, AudioService.class);
						serviceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", selectedIndex);
						serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						podcast.startService(serviceIntent);
						// Binds the player service if this screen is not already bound.
						podcast.startAudioService();
					}	
				}	
			}	
		}	
		// Display a toast message if the deleted file belongs to this playlist
		else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
		{
			String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (filename != null && filename.length() > 0)
			{
				int selectedIndex = -1;

				if (podcast.playlist != null)
				{
					selectedIndex = podcast.playlist.indexOfUri(filename);
				}	
				if (selectedIndex != -1)
				{
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}	
			}	
		}
		else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only this podcast's cache file starts cleanup. The task goes into refreshTask so
			// onStop can cancel it.
			if (filename != null && filename.equals("Podcast12535_cache.dat"))
			{
				podcast.refreshTask = new CacheCleanupTask(podcast);
				if (podcast.refreshTask != null)
				{
					podcast.refreshTask.execute();
				}
				BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}	
		}
		else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
		{
		}
		// Display a message to the user that the download could not be started
		else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
		{
			String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			if (message != null && message.length() > 0)
			{
				Toast.makeText(podcast, message, Toast.LENGTH_LONG).show();
			}
		}
	}	
}
