/*
 * Applies playlist-manager results to the list screen. After a load or an expansion it adopts the
 * manager's current playlist, sets repeat mode OFF and the activity's shuffle mode on it, and
 * reconciles it with the audio service's playlist. It then rebinds the list and refreshes the
 * options menu. A load also saves the playlist, while an expansion hides the refresh spinner. A
 * failed load falls back to expanding the playlist, and an expansion error only hides the spinner.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12530$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast12530 activity;
	public Podcast12530$PlaylistManagerReceiver(Podcast12530 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed against the activity's previous playlist, before that playlist is
			// replaced below. It is also true when the service holds no playlist.
			boolean isCurrentList = true;
			if (activity.audioService == null || (
					activity.audioService.getPlaylist() != null && !activity.audioService
					.getPlaylist().isSamePlaylist(activity.playlist))) {
				isCurrentList = false;
			}
			
			
			// Repeat mode starts as OFF and takes the service's mode only when the two lists can
			// be synced.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();
			
			Playlist playlist = com.stream.alquran.Podcast12530_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				if (activity.audioService != null) {
					if (activity.playlist != null) {
						Playlist audioPlaylist = activity.audioService
								.getPlaylist();
						// The service only takes over the playlist when it holds the same or a matching list.
						boolean canSync = true;
						// When the service's list is not sameAs the new one but isSamePlaylist,
						// its current track is carried over. The service list's index is kept if
						// its item still matches the service's current item; otherwise the current
						// item is searched for in the new list, first by item and then by URI. For
						// example, a service index of -1 with the current item's URI at position 5
						// gives index 5. A result of -1 or an out-of-range index leaves the new
						// list's index unchanged.
						if (audioPlaylist != null) {
							if (!audioPlaylist.sameAs(activity.playlist)) {
								if (audioPlaylist.isSamePlaylist(activity.playlist)) {
									int idx = audioPlaylist.getCurrentIndex();
									if (idx == -1
											|| !AudioItem.isSame(
													audioPlaylist
															.getItem(idx),
													activity.audioService
															.getCurrentItem())) {
										AudioItem currentItem = activity.audioService
												.getCurrentItem();
										idx = -1;
										if (currentItem != null) {
											idx = activity.playlist
													.indexOf(currentItem);

											if (idx == -1) {
												idx = activity.playlist
														.indexOfUri(currentItem
																.getUri());
											}
										}
									}

									if (activity.playlist.isValidIndex(idx)) {
										activity.playlist.setCurrentIndex(idx);
									}
								} else {
									// When the service holds a different list, no repeat mode is
									// copied and setPlaylist is not called.
									canSync = false;
								}
							}

							if (canSync) {
								activity.playlist.setRepeatMode(activity.audioService.getRepeatMode());
							}
						}

						if (canSync) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
						}
					}
				}

				// Rebinding gives the new playlist to the adapter, or creates the adapter on the
				// first load.
				if (activity.getListView() != null) {
					activity.bindListAdapter(activity.getListView());
				}
				
				// Saving also publishes this playlist again as the manager's current playlist.
				activity.savePlaylist();
			
				// audioService cannot be null here, because isCurrentList is false whenever it was
				// null.
				if (isCurrentList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu();				
			}
			
		} else if ("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When nothing could be loaded, the playlist is rebuilt from resources through the
			// manager's expand action.
			activity.expandPlaylist();
		} else if ("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isCurrentList = true;
			if (activity.audioService == null || (
					activity.audioService.getPlaylist() != null && !activity.audioService
					.getPlaylist().isSamePlaylist(activity.playlist))) {
				isCurrentList = false;
			}
			
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();
			// This is handled the same way as a completed load, except that the playlist is not
			// saved here; the expand request already asks the manager to save after expanding.
			Playlist playlist = com.stream.alquran.Podcast12530_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				
				if (activity.audioService != null) {
					if (activity.playlist != null) {
						Playlist audioPlaylist = activity.audioService
								.getPlaylist();
						// The service only takes over the playlist when it holds the same or a matching list.
						boolean canSync = true;
						if (audioPlaylist != null) {
							if (!audioPlaylist.sameAs(activity.playlist)) {
								if (audioPlaylist.isSamePlaylist(activity.playlist)) {
									int idx = audioPlaylist.getCurrentIndex();
									if (idx == -1
											|| !AudioItem.isSame(
													audioPlaylist
															.getItem(idx),
													activity.audioService
															.getCurrentItem())) {
										AudioItem currentItem = activity.audioService
												.getCurrentItem();
										idx = -1;
										if (currentItem != null) {
											idx = activity.playlist
													.indexOf(currentItem);

											if (idx == -1) {
												idx = activity.playlist
														.indexOfUri(currentItem
																.getUri());
											}
										}
									}

									if (activity.playlist.isValidIndex(idx)) {
										activity.playlist.setCurrentIndex(idx);
									}
								} else {
									canSync = false;
								}
							}

							if (canSync) {
								activity.playlist.setRepeatMode(activity.audioService.getRepeatMode());
							}
						}

						if (canSync) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
						}
					}
				}

				if (activity.getListView() != null) {
					activity.bindListAdapter(activity.getListView());
				}
			
				if (isCurrentList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu();				
			}
			
			// This runs whether or not a playlist was obtained, and ends the spinner started by
			// expandPlaylist.
			activity.hideRefreshIndicator();
		} else if ("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.ERROR".equals(action)) {
			String text = intent
					.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			if (text != null) {
				// Enum.valueOf throws IllegalArgumentException if STATUS is not the name of a
				// PlaylistStatus constant; only ERROR_EXPANDING has any effect.
				PlaylistStatus status = PlaylistStatus
						.valueOf(text);
				switch (status) {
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
