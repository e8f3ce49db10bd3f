/*
 * Handles results from the playlist manager service for the podcast list activity. A loaded or
 * expanded playlist replaces the activity's playlist, gets repeat off and the activity's shuffle
 * mode, is synced to the audio service and redrawn. A missing saved playlist triggers an
 * expansion, and expansion results or expansion errors hide the refresh spinner.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12531$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12531 podcast;

	public Podcast12531$PlaylistManagerReceiver(final Podcast12531 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cleared when there is no service, or when the service holds a playlist other than the
		// activity's current one; a service with no playlist keeps it true. Only then is the new
		// playlist pushed to the service below.
		boolean updateService = true;
		
		String action = intent.getAction();
		if ("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			if ((podcast.audioService == null) || ((podcast.audioService.getPlaylist() != null) && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))) {
				updateService = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			// The manager passes its result through a static current playlist rather than the
			// intent; a null result leaves the activity's playlist unchanged.
			Playlist loadedPlaylist = Podcast12531_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				podcast.playlist = loadedPlaylist;
				podcast.playlist.setRepeatMode(repeatMode);	
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.syncWithService(podcast.playlist);
				podcast.refreshListAdapter(podcast.getListView());
				// Only the loaded branch saves here; the expand request already sets the
				// save-after-expanding extra.
				podcast.savePlaylist();
				if (updateService) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				podcast.invalidateOptionsMenu();
			}
		} else if ("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved playlist, so it is rebuilt from the resource arrays.
			podcast.expandPlaylist();
		} else if ("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if ((podcast.audioService == null) || ((podcast.audioService.getPlaylist() != null) && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))) {
				updateService = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist loadedPlaylist = Podcast12531_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				podcast.playlist = loadedPlaylist;
				podcast.playlist.setRepeatMode(repeatMode);	
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.syncWithService(podcast.playlist);
				podcast.refreshListAdapter(podcast.getListView());
				if (updateService) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				podcast.invalidateOptionsMenu();
			}
			podcast.hideRefreshProgress();
		} else if ("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING: {
					podcast.hideRefreshProgress();
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}
}
