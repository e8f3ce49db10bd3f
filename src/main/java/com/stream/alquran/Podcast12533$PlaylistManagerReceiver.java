/*
 * Keeps Podcast12533's playlist in step with PlaylistManager broadcasts. A loaded list replaces
 * the activity's playlist, is pushed to the service, rebound to the list view and saved. When
 * nothing could be loaded, the bundled tracks are expanded instead. The expanded broadcast is
 * handled the same way, except that nothing is saved and the refresh progress is hidden. Of the
 * errors, only a failed expansion has an effect, and it also hides the progress.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive intent broadcast from PlaylistManager
 */
public class Podcast12533$PlaylistManagerReceiver extends BroadcastReceiver {
	private final Podcast12533 podcast;

	public Podcast12533$PlaylistManagerReceiver(Podcast12533 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Handle playlist broadcasts
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Computed before podcast.playlist is replaced. It is true when a service is bound and
			// either has no playlist or has one that contains the previous list.
			boolean isPlaying = !(podcast.audioService == null
					|| podcast.audioService.getPlaylist() != null
					&& !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			// The new list comes from PlaylistManager's static current playlist, not from the
			// intent; a null list leaves the old one in place.
			Playlist newList = Podcast12533_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				podcast.playlist = newList;
				// A new list starts with repeat OFF and keeps the screen's current shuffle mode.
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				podcast.updateServicePlaylist(podcast.playlist);

				podcast.bindListAdapter(podcast.getListView());

				// The loaded list is written back to the playlist file immediately.
				podcast.savePlaylist();

				// With a bound service whose list matches the old one, isPlaying is true and the
				// service gets the new list and refreshes. A service holding some other list is
				// left untouched.
				if (isPlaying) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}

				podcast.invalidateOptionsMenu();
			}
		} else if ("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// When no saved playlist could be loaded, the bundled tracks are expanded instead.
			podcast.expandPlaylist();
		} else if ("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same rule as in the loaded case, taken before the replacement below.
			boolean isPlaying = !(podcast.audioService == null
					|| podcast.audioService.getPlaylist() != null
					&& !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			Playlist newList = Podcast12533_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				podcast.playlist = newList;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);

				podcast.updateServicePlaylist(podcast.playlist);

				podcast.bindListAdapter(podcast.getListView());

				// Unlike the loaded case, the expanded list is not saved here.
				if (isPlaying) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
				}

				podcast.invalidateOptionsMenu();
			}

			// Hidden even when no new playlist arrived.
			podcast.hideRefreshProgress();
		} else if ("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing
		} else if ("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status name that PlaylistStatus
				// lacks.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				// Only ERROR_EXPANDING hides the progress indicator; every other status is
				// ignored.
				switch (playlistStatus) {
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
