package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to receive and handle playlist manager messages.
 */
public class Podcast12535$PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * This broadcast receiver's parent activity.
	 */
	final Podcast12535 podcast;

	/**
	 * The coupling between the parent and its broadcast receiver.
	 * @param activity the parent activity
	 * @see #podcast
	 */
	public Podcast12535$PlaylistManagerReceiver(Podcast12535 activity)
	{
		super();
		podcast = activity;
	}

	/**
	 * Receive a broadcast PlaylistManager intent.
	 * @param context the application context
	 * @param intent the intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		// The podcast service has loaded the playlist into memory and is ready for playback
		if ("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before podcast.playlist is replaced, so it compares against the previous
			// playlist. A service with no playlist counts as current.
			final boolean isCurrentPlaylist = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null  // Not playing a playlist
					|| podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));

			// Every loaded playlist gets repeat OFF and the screen's shuffle mode.
			final RepeatMode repeatMode = RepeatMode.OFF;
			final ShuffleMode shuffleMode = podcast.getShuffleMode();

			Playlist loadedPlaylist = Podcast12535_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				podcast.playlist = loadedPlaylist;

				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				// Keep the current track selected and pointed to a valid track index
				podcast.syncAudioServicePlaylist(podcast.playlist);

				// Update the ListView to use the new playlist
				podcast.updateListAdapter(podcast.getListView());

				// Save the current playlist
				podcast.savePlaylist();

				if (isCurrentPlaylist)
				{
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				// Rebuilds the options menu so items depending on the playlist are re-evaluated.
				podcast.invalidateOptionsMenu();
			}
		}
		// The podcast service does not have a stored copy of the playlist; try to create it
		else if ("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no stored copy, the playlist is expanded from the resource arrays.
			podcast.expandPlaylist();
		}
		// The podcast service created the playlist;
		// Load the playlist and update the list options menu and adapter as needed
		else if ("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			final boolean isCurrentPlaylist = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null
					|| podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));

			final RepeatMode repeatMode = RepeatMode.OFF;
			final ShuffleMode shuffleMode = podcast.getShuffleMode();

			// Unlike PLAYLIST_LOADED, no save follows here, since the expand request already sets
			// SAVE_AFTER_EXPANDING.
			Playlist loadedPlaylist = Podcast12535_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				podcast.playlist = loadedPlaylist;

				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				// Keep the current track selected and pointed to a valid track index
				podcast.syncAudioServicePlaylist(podcast.playlist);

				// Update the ListView to use the new playlist
				podcast.updateListAdapter(podcast.getListView());

				if (isCurrentPlaylist)
				{
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				podcast.invalidateOptionsMenu();
			}
			// Update ActionBar refresh menu item state
			podcast.hideRefreshing();
		}
		// Do nothing
		else if ("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		// Handle a playlist manager error
		else if ("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.ERROR".equals(action))
		{
			final String messageValue = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			PlaylistStatus message = null;
			if (messageValue != null)
			{
				// valueOf throws IllegalArgumentException for a name not in PlaylistStatus.
				message = PlaylistStatus.valueOf(messageValue);
			}
			if (message != null)
			{
				// Only ERROR_EXPANDING has an effect, which is to stop the refresh spinner.
				switch (message)
				{
					case ERROR_EXPANDING:
						// Update ActionBar refresh menu item state
						podcast.hideRefreshing();
						break;
					default:
						break;
				}
			}
		}
	}
}
