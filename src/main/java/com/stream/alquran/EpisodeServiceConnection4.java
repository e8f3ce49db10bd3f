/*
 * Attaches the episode screen to the audio player service and reconciles playlists. When the
 * screen has a playlist, it gives it to a player that has none, or adopts the player's equal
 * instance. A different player playlist is replaced only when it is not preparing, playing or
 * paused, and the blinker may then start for a paused current track. Without a screen playlist,
 * the player's playlist is adopted if its mode is 2 and its owner class or tag matches, and its
 * current track is shown.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    final class EpisodeServiceConnection4 implements ServiceConnection {
		private final Podcast12518_Episode episode;
		
		EpisodeServiceConnection4(Podcast12518_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			episode.m_service = (AudioService)((ServiceBinder)service).getService();
			
			if (episode.m_service != null) {
				episode.m_serviceBound = true;
				
				episode.setupSeekBar();
				
				if (episode.m_playlist != null) {
					Playlist servicePlaylist = episode.m_service.getPlaylist();
					
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						episode.m_service.setPlaylist(episode.m_playlist);
						episode.m_service.refresh();
					} else if (episode.m_playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means the screen and the player refer to
						// one playlist object from here on.
						episode.m_playlist = servicePlaylist;
					} else if (servicePlaylist.getState() != PlaybackState.Preparing && 
						servicePlaylist.getState() != PlaybackState.Playing && 
						servicePlaylist.getState() != PlaybackState.Paused) 
					{
						episode.m_service.setPlaylist(episode.m_playlist);
						episode.m_service.refresh();
					}
					
					episode.invalidateOptionsMenu();
	
					if (episode.m_service != null) {
						// Blinks only when the playlist's current index is the shown track, the
						// player is paused, and both hold the same item.
						if (episode.m_playlist.getCurrentIndex() == episode.m_currentTrack && episode.m_service.state == PlaybackState.Paused) {
							AudioItem item = episode.m_playlist.getCurrentItem();
							if (item != null && item.isSameAs(episode.m_service.getCurrentItem())) {
								episode.startBlinker();
							}
						}
					}
				} else {
					Playlist servicePlaylist = episode.m_service.getPlaylist();
					
					if (servicePlaylist != null && servicePlaylist.size() > 0 && 
							episode.m_service.getMode() == 2) 
					{
						String clsName = episode.getClass().getName();
						
						// Matches when the class name equals the owner class or contains the owner
						// tag as a substring.
						if (clsName.equals(servicePlaylist.getOwnerClass()) || clsName.contains(servicePlaylist.getOwnerTag())) {
							episode.m_playlist = servicePlaylist;
							episode.showTrack(episode.m_playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			episode.m_serviceBound = false;
			episode.m_service = null;
		}
	}
