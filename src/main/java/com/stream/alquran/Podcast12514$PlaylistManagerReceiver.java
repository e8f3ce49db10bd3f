package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by the playlist manager and handles its errors.
 */
public class Podcast12514$PlaylistManagerReceiver extends BroadcastReceiver
	{
	final Podcast12514 activity;

	public Podcast12514$PlaylistManagerReceiver(Podcast12514 audioActivity)
		{
		activity = audioActivity;
		}

	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		// If the playlist was loaded
		if ("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
			// Whether the service plays no playlist or the current one
			boolean useDefaultPlaylist = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Restore the repeat and shuffle modes
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();

			// Get the loaded playlist
			Playlist loadedPlaylist = Podcast12514_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
				{
				// The loaded playlist replaces the activity's. Repeat is forced to OFF and shuffle
				// comes from getShuffleMode.
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				
				// Hand the loaded playlist to the audio service
				activity.syncServicePlaylist(activity.playlist);

				// Update the adapter
				activity.updateListAdapter(activity.getListView());
				// Saved again after loading.
				activity.savePlaylist();

				// When the service had no playlist or the previous one, it is switched to the
				// loaded playlist even in cases where syncServicePlaylist returned early.
				if (useDefaultPlaylist)
					{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
					}

				// Rebuilds the menu so goto_current_track and refresh reflect the new playlist.
				activity.invalidateOptionsMenu();
				}
			}
		// Else if the playlist wasn't loaded
		else if ("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
			// Expand the playlist instead
			activity.expandPlaylist();
			
			}
		else if ("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
			// Whether the service plays no playlist or the current one
			boolean useDefaultPlaylist = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Restore the repeat and shuffle modes
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();

			// Get the expanded playlist
			Playlist loadedPlaylist = Podcast12514_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
				{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				
				// Hand the expanded playlist to the audio service
				activity.syncServicePlaylist(activity.playlist);

				// Update the adapter
				activity.updateListAdapter(activity.getListView());

				if (useDefaultPlaylist)
					{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
					}

				activity.invalidateOptionsMenu();
				}
			// Hidden even when no expanded playlist was returned.
			activity.hideRefreshIndicator();
			}
		// Else if the playlist was saved
		else if ("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			
			}
		// Else if the playlist manager reported an error
		else if ("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.ERROR".equals(action))
			{
			String status = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");

			if (status != null)
				{
				// Update the status UI
				PlaylistStatus updatedStatus = PlaylistStatus.valueOf(status);
				switch (updatedStatus)
					{
					case ERROR_EXPANDING:
						activity.hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		
		}
	}
