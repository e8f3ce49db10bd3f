package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    /**
     * On bind, reconciles this episode screen's playlist with the player's playlist.
     */
    final class EpisodeServiceConnection4 implements ServiceConnection {
		private final Podcast12518_Episode episode;
		
		EpisodeServiceConnection4(Podcast12518_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			episode.audioService = (AudioService)((ServiceBinder)service).getService();
			
			if (episode.audioService != null) {
				episode.serviceBound = true;
				
				episode.refreshUi();
				
				if (episode.playlist != null) {
					Playlist servicePlaylist = episode.audioService.getPlaylist();
					
					// An empty player, or one with no playlist, takes this playlist.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						episode.audioService.setPlaylist(episode.playlist);
						episode.audioService.updatePlaylist();
					} else if (episode.playlist.matches(servicePlaylist)) {
						episode.playlist = servicePlaylist;
					} else if (servicePlaylist.getState() != PlaybackState.Preparing && 
						servicePlaylist.getState() != PlaybackState.Playing && 
						servicePlaylist.getState() != PlaybackState.Paused) 
					{
						episode.audioService.setPlaylist(episode.playlist);
						episode.audioService.updatePlaylist();
					}
					
					episode.invalidateOptionsMenu();
	
					if (episode.audioService != null) {
						// If the player is paused on this same episode, playCurrent runs on bind.
						if (episode.playlist.getCurrentIndex() == episode.itemIndex && episode.audioService.state == PlaybackState.Paused) {
							AudioItem item = episode.playlist.getCurrentItem();
							if (item != null && item.isSame(episode.audioService.getCurrentItem())) {
								episode.playCurrent();
							}
						}
					}
				} else {
					Playlist servicePlaylist = episode.audioService.getPlaylist();
					
					// A screen with no playlist adopts the player's playlist when it is non-empty,
					// the service type is 2, and its class name or simple name matches this class.
					if (servicePlaylist != null && servicePlaylist.size() > 0 && 
							episode.audioService.getServiceType() == 2) 
					{
						String clsName = episode.getClass().getName();
						
						// contains accepts the simple name found anywhere within the full class
						// name.
						if (clsName.equals(servicePlaylist.getClassName()) || clsName.contains(servicePlaylist.getSimpleName())) {
							episode.playlist = servicePlaylist;
							// Moves this screen to whatever item the adopted playlist is on.
							episode.setItemIndex(episode.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			episode.serviceBound = false;
			episode.audioService = null;
		}
	}
