/*
 * Applies playlist manager results to the podcast list activity. LOADED and EXPANDED both adopt
 * the manager's current playlist with repeat off and the activity's shuffle mode, sync it into the
 * audio service, repopulate the list and rebuild the menu. LOADED also saves the playlist, and
 * EXPANDED also hides the refresh spinner. NOT_LOADED falls back to expanding from resources, and
 * an ERROR carrying ERROR_EXPANDING hides the spinner.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12524$PlaylistManagerReceiver extends
		BroadcastReceiver {
	final Podcast12524 podcast;

	public Podcast12524$PlaylistManagerReceiver(
			Podcast12524 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before podcast.playlist is replaced, so it compares the service's
			// playlist with the old one. It is true when the service is bound and either has no
			// playlist or is on the list shown.
			boolean resume = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null || podcast.audioService
							.getPlaylist().isSamePlaylist(
									podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist p = Podcast12524_PlaylistManager
					.getCurrentPlaylist();
			if (p != null) {

				podcast.playlist = p;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				podcast.syncServicePlaylist(podcast.playlist);

				podcast.populateList(podcast.getListView());

				// Stores the loaded list back through the manager's SAVE action.
				podcast.savePlaylist();

				if (resume) {

					podcast.audioService
							.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}

				podcast.invalidateOptionsMenu();
			}
		} else if ("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			podcast.expandPlaylist();
		} else if ("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean resume = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null || podcast.audioService
							.getPlaylist().isSamePlaylist(
									podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist p = Podcast12524_PlaylistManager
					.getCurrentPlaylist();
			if (p != null) {

				podcast.playlist = p;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				podcast.syncServicePlaylist(podcast.playlist);

				podcast.populateList(podcast.getListView());

				if (resume) {

					podcast.audioService
							.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}

				podcast.invalidateOptionsMenu();
			}
			// This sits outside the null check, so the spinner is cleared even when no playlist
			// came back.
			podcast.hideRefreshProgress();
		} else if ("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent
					.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a string that names no
				// PlaylistStatus constant.
				PlaylistStatus error = PlaylistStatus
						.valueOf(status);
				switch (error) {
				case ERROR_EXPANDING:
					podcast.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
