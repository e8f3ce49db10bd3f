/*
 * Installs the playlist that the playlist manager service publishes and keeps the audio service in
 * step with it. A loaded or expanded playlist replaces the activity's playlist with repeat off and
 * the activity's shuffle mode, is synced into the service and shown in the list, and the options
 * menu is rebuilt. A NOT_LOADED result makes the activity ask the manager to expand instead.
 * EXPANDED or ERROR_EXPANDING later hides the refresh spinner. The new playlist is read from the
 * manager's static current-playlist slot, not from the intent.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12537$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast12537 activity;

	public Podcast12537$PlaylistManagerReceiver(Podcast12537 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();


		if ("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced. It is true when the service is bound and
			// either holds no playlist or holds the one the activity showed until now; only then
			// is the service pointed at the new playlist below.
			final boolean activeCurrentPlaylist = this.activity.audioService != null &&
					(this.activity.audioService.getPlaylist() == null ||
					this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = this.activity.getShuffleMode();

			Playlist newPlaylist = Podcast12537_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.activity.playlist = newPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);

				// When the service's old playlist is the same playlist, syncServicePlaylist
				// carries the service's current track and repeat mode over to the new one.
				Podcast12537.syncServicePlaylist(this.activity, this.activity.playlist);

				Podcast12537.showPlaylist(this.activity, this.activity.getListView());

				// Only the loaded path saves here. expandPlaylist instead asks the manager to save
				// after expanding, through SAVE_AFTER_EXPANDING.
				this.activity.savePlaylist();

				if (activeCurrentPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}

				this.activity.invalidateOptionsMenu();
			}
		} else if ("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			this.activity.expandPlaylist();
		} else if ("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean activeCurrentPlaylist = this.activity.audioService != null &&
					(this.activity.audioService.getPlaylist() == null ||
					this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = this.activity.getShuffleMode();

			Playlist newPlaylist = Podcast12537_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.activity.playlist = newPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);

				Podcast12537.syncServicePlaylist(this.activity, this.activity.playlist);

				Podcast12537.showPlaylist(this.activity, this.activity.getListView());

				if (activeCurrentPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}

				this.activity.invalidateOptionsMenu();
			}

			// Runs even when no playlist was published, so the spinner started by expandPlaylist
			// stops either way.
			this.activity.hideRefreshProgress();
		} else if ("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
