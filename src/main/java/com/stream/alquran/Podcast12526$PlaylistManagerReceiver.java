/*
 * Applies playlist manager broadcasts to a Podcast12526 activity. A loaded or expanded playlist
 * replaces the activity's list with repeat off and the activity's shuffle order, is synced with
 * the service and bound to the list view. The service gets it afterwards only if the check made
 * before the swap allowed it. A missing saved list triggers an expansion, and expansion results or
 * expansion errors end the refresh spinner.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity and decides whether the service gets the new
 * list.
 */
public class Podcast12526$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12526 activity;

	public Podcast12526$PlaylistManagerReceiver(final Podcast12526 theActivity) {
		activity = theActivity;
	}

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to true; each branch clears it when the service is unbound or holds another
		// list.
		boolean updateService = true;
		final String action = intent.getAction();
		
		if ("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Only hand the new playlist to the service if it is not playing another list
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				// Read as audioService == null || (has a list && !includes). The service is
				// updated only when it is bound and has no list or its list includes the
				// activity's previous one. This check runs before the activity's playlist is
				// replaced.
				updateService = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getPlaybackOrder();
			// The new list comes from the manager's shared static slot, not from the intent.
			Playlist loadedPlaylist = Podcast12526_PlaylistManager.getCurrentPlaylist();
			// A null slot skips the whole update, leaving the old list, adapter and menu in place.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// syncPlaylist runs before the list view binds, so the new list already carries
				// the service's current track and state when the rows draw.
				activity.syncPlaylist(activity.playlist);
				activity.bindListView(activity.getListView());
				// The loaded list is saved back after its modes have been reset.
				activity.savePlaylist();
				if (updateService) {
					// The audio service is non-null here, because updateService is false whenever
					// it is null.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				// Rebuilds the options menu so that "go to current track" is rechecked.
				activity.invalidateOptionsMenu();
			}

		} else if ("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// Expand and save the playlist
			activity.expandPlaylist();
			
		} else if ("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Only hand the new playlist to the service if it is not playing another list
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				updateService = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getPlaybackOrder();
			Playlist expandedPlaylist = Podcast12526_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, because the
				// expand request already asks the manager to save after expanding.
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncPlaylist(activity.playlist);
				activity.bindListView(activity.getListView());
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
			
			// The spinner is hidden even when no expanded playlist came back.
			activity.hideRefreshing();
			
	    } else if ("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			/* Nothing to do */
			
	    } else if ("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.ERROR".equals(action)) {
	        // The status extra uses the PlaylistManager key without the Podcast12526 prefix that
	        // the actions carry.
	        String status = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
	        if (status != null) {
		        // valueOf throws IllegalArgumentException for a status name that is not a
		        // PlaylistStatus constant.
		        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		        switch (playlistStatus) {
		        // Only expansion errors end the spinner; other errors are ignored here.
		        case ERROR_EXPANDING:
		        	activity.hideRefreshing();
		        	break;
		        	
		        default:
		        	break;
		        }
	        }
		}
	}
}
