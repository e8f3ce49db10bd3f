/*
 * Handles the playlist manager service's results for a Podcast12525 activity. A loaded or expanded
 * playlist is taken from the manager's static current-playlist slot. It gets repeat OFF and the
 * activity's shuffle mode, is pushed to the audio service and is rebound to the list, and only a
 * loaded one is also saved back. A failed load falls back to expanding from resources. Both a
 * finished expansion and an expansion error clear the refresh indicator.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12525$PlaylistManagerReceiver extends BroadcastReceiver {
	
	    public Podcast12525$PlaylistManagerReceiver(Podcast12525 activity)
	    {
	    	this.activity = activity;
	    }
		
		final Podcast12525 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;
				if (activity.audioService != null) {
					// Decided before the playlist is replaced. Playback follows the new list when
					// the service has no playlist or holds the one being replaced. It stays false
					// while the service is unbound, which also keeps the audioService calls below
					// from running.
					isPlaying = activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
				}
				// The result comes from the same static slot that the activity fills before it
				// sends load and expand requests; a null result leaves everything unchanged.
				Playlist newPlaylist = Podcast12525_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(RepeatMode.OFF);
					activity.playlist.setShuffleMode(activity.getShuffleMode());
					activity.syncServicePlaylist(activity.playlist);
					activity.bindPlaylistAdapter(activity.getListView());
					// Only the load path writes the playlist back out; the expand request already
					// carries SAVE_AFTER_EXPANDING.
					activity.savePlaylist();
					if (isPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					// Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
					// goto_current_track is visible for the new playlist.
					activity.invalidateOptionsMenu();
				}
			} else if ("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expandPlaylist sends the EXPAND request and shows the refresh indicator that the
				// expanded or error branch later clears.
				activity.expandPlaylist();
			} else if ("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = false;
				if (activity.audioService != null) {
					isPlaying = activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
				}
				Playlist newPlaylist = Podcast12525_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(RepeatMode.OFF);
					activity.playlist.setShuffleMode(activity.getShuffleMode());
					activity.syncServicePlaylist(activity.playlist);
					activity.bindPlaylistAdapter(activity.getListView());
					if (isPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.invalidateOptionsMenu();
				}
				// Cleared even when no playlist came back, so the spinner stops after every
				// expansion result.
				activity.hideRefreshIndicator();
			} else if ("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing else to do
			} else if ("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not declare.
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status) {
					// Only an expansion failure needs UI work, which is stopping the spinner
					// started by expandPlaylist.
					case ERROR_EXPANDING: {
						activity.hideRefreshIndicator();
						break;
					}
					default:
						break;
					}
				}
			}
		}

	}
