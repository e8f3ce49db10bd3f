/*
 * Handles results from the playlist manager service for the podcast screen. A loaded or expanded
 * playlist replaces the screen's playlist, gets repeat off and the screen's shuffle mode, is
 * handed to the audio service and rebound to the list, and the options menu is rebuilt. A failed
 * load falls back to expanding the playlist, and the end of an expansion, whether it succeeded or
 * failed, hides the refresh spinner. The new list is read from
 * Podcast12522_PlaylistManager.getCurrentPlaylist(), not from the intent.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12522$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12522 podcast;

	public Podcast12522$PlaylistManagerReceiver(Podcast12522 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before podcast.playlist is replaced. It is true when the service is bound
			// and either has no playlist or is on the same playlist as the old one, which means
			// the service is moved to the new list further down.
			boolean seekCurrentIndex = (podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist newList = Podcast12522_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the screen's playlist unchanged.
			if (newList != null) {
    			podcast.playlist = newList;
    			podcast.playlist.setRepeatMode(repeatMode);
    			podcast.playlist.setShuffleMode(shuffleMode);

    			podcast.syncServicePlaylist(podcast.playlist);

    			podcast.bindListAdapter(podcast.getListView());
				// Only the load path saves here; expandPlaylist already asks the manager to save
				// after expanding.
				podcast.savePlaylist();
				if (seekCurrentIndex) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				podcast.invalidateOptionsMenu();
			}
		}
		else if ("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be used, so it is rebuilt by expansion, which later answers
			// with PLAYLIST_EXPANDED.
			podcast.expandPlaylist();
		}
		else if ("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean seekCurrentIndex = (podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist newList = Podcast12522_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
    			podcast.playlist = newList;
    			podcast.playlist.setRepeatMode(repeatMode);
    			podcast.playlist.setShuffleMode(shuffleMode);

    			podcast.syncServicePlaylist(podcast.playlist);

				podcast.bindListAdapter(podcast.getListView());
				if (seekCurrentIndex) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}
				podcast.invalidateOptionsMenu();
			}
			// Outside the null check, so the spinner stops even when expansion produced no list.
			podcast.hideRefreshProgress();
		}
		else if ("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				
					// Only expansion errors stop the spinner; other statuses are ignored.
					case ERROR_EXPANDING :
						podcast.hideRefreshProgress();
						break;

					default :
						break;
				}
			}
		}
	}
}
