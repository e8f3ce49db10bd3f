/*
 * Handles results from Podcast12517_PlaylistManager for the list activity. A loaded or expanded
 * playlist is fetched from the manager's static holder, given repeat off and the activity's
 * shuffle mode, then handed to the service and bound to the list. Only a loaded playlist is saved.
 * A playlist that failed to load is expanded instead, and the end of an expansion or an expansion
 * error hides the refresh progress.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives playlist management notifications.
 */
public class Podcast12517$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12517 activity;
	
	
	/**
	 * Constructor.
	 */
	public Podcast12517$PlaylistManagerReceiver(Podcast12517 activity) {
		super();
		
		this.activity = activity;
	}
	
	
	/**
	 * Receives system broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast12517 act = activity;
		
		String action = intent.getAction();
		
		if ("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before act.playlist is replaced, because containment is checked against the
			// old playlist. It is also true when the service has no playlist.
			boolean serviceIsPlaying = act.audioService != null
					&& (act.audioService.getPlaylist() == null
					|| act.audioService.getPlaylist().isSamePlaylist(act.playlist));

			// Get a new instance of the playlist.
			
			RepeatMode repeatMode = RepeatMode.OFF;

			// Repeat is always reset to OFF, while shuffle carries over from the activity.
			ShuffleMode shuffleMode = act.getShuffleMode();
			
			// The loaded playlist comes through the manager's static holder.
			Playlist newPlaylist = Podcast12517_PlaylistManager.getCurrentPlaylist();
			
			// A null playlist from the holder leaves the current playlist, the service and the
			// list unchanged.
			if (newPlaylist != null) {
				act.playlist = newPlaylist;
			
				// Restore playlist playback state.
			
				act.playlist.setRepeatMode(repeatMode);
				act.playlist.setShuffleMode(shuffleMode);
			
				// Hand the new playlist to the audio service.
			
				act.updateServicePlaylist(act.playlist);
			
				// Bind the new playlist to the list view.
			
				act.bindListAdapter(act.getListView());
	
				// Save the playlist to disk.
				
				act.savePlaylist();
				
				// If the service was using this playlist, give it the new one.
				
				if (serviceIsPlaying) {
					// Handed over again after updateServicePlaylist, which returns early when the
					// service plays an unrelated playlist.
					act.audioService.setPlaylist(act.playlist);
					act.audioService.refresh();
				}
	
				// Rebuilds the options menu, so the refresh and current-track items reflect the
				// new playlist.
				act.invalidateOptionsMenu();
			}
		} else if ("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing usable was loaded, so the playlist is rebuilt from the track arrays.
			act.expandPlaylist();
		} else if ("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The same check as for a loaded playlist, taken before act.playlist changes.
			boolean serviceIsPlaying = act.audioService != null
					&& (act.audioService.getPlaylist() == null
					|| act.audioService.getPlaylist().isSamePlaylist(act.playlist));

			// Get a new instance of the playlist.
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = act.getShuffleMode();
			// Unlike a loaded playlist, an expanded one is not written to disk here.
			Playlist newPlaylist = Podcast12517_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null) {
				act.playlist = newPlaylist;
			
				// Restore playlist playback state.
			
				act.playlist.setRepeatMode(repeatMode);
				act.playlist.setShuffleMode(shuffleMode);
			
				// Hand the new playlist to the audio service.
				
				act.updateServicePlaylist(act.playlist);
			
				// Bind the new playlist to the list view.
			
				act.bindListAdapter(act.getListView());
	
				// If the service was using this playlist, give it the new one.
				
				if (serviceIsPlaying) {
					// Example: when the service has no playlist, serviceIsPlaying is true, so the
					// expanded list becomes the service's playlist.
					act.audioService.setPlaylist(act.playlist);
					act.audioService.refresh();
				}
	
				act.invalidateOptionsMenu();
			}

			// Progress is hidden even when no playlist was delivered.
			act.hideRefreshProgress();
		} else if ("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		} else if ("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.ERROR".equals(action)) {
			String sStatus = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
			
			if (sStatus != null) {
				// valueOf throws IllegalArgumentException for an unknown status name. Only
				// ERROR_EXPANDING triggers a reaction.
				PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
				
				// Every other status is ignored, as is PLAYLIST_SAVED.
				switch (status) {
				case ERROR_EXPANDING:
					act.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
