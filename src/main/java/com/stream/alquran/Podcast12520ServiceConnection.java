/*
 * Attaches the Podcast12520 screen to the audio player service. When the screen has a playlist, it
 * gives it to a player that has none, or adopts the player's equal instance and rebinds the
 * adapter to it; a different, non-empty player playlist is left alone. It then starts the cache
 * load task, and if a list load is pending, it plays the first track and clears the flag. The
 * options menu is invalidated in every case.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    final class Podcast12520ServiceConnection implements ServiceConnection {
		final Podcast12520 podcast;
		
		Podcast12520ServiceConnection(Podcast12520 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			podcast.audioService = (AudioService)((ServiceBinder)service).getService();
			podcast.serviceBound = true;
			
			if (podcast.playlist != null && podcast.audioService != null) {
				Playlist servicePlaylist = podcast.audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.refresh();
					// Here caching follows Podcast12520.showDownloadOptions. The cache connection enables it
					// outright once the player holds this playlist.
					podcast.audioService.setPlayOnLoad(Podcast12520.showDownloadOptions);
				} else if (podcast.playlist.isSamePlaylist(servicePlaylist)) {
					// Using the service's instance keeps the screen, the adapter and the player on
					// one playlist object.
					podcast.playlist = servicePlaylist;
					podcast.audioService.refresh();
					podcast.audioService.setPlayOnLoad(Podcast12520.showDownloadOptions);
					
					PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
	
				Podcast12520.startCacheLoadTask(podcast);
				
				// A pending request is served here once the service is set, then cleared so that
				// it runs only once.
				if (podcast.pendingListLoad) {
					Podcast12520.playFirstTrack(podcast);
					Podcast12520.clearPendingListLoad(podcast);
				}
			}
			
			podcast.invalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			podcast.serviceBound = false;
		}
	}
