package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    final class EpisodeCacheServiceConnection3 implements ServiceConnection {
		final Podcast12518_Episode episode;
		
		EpisodeCacheServiceConnection3(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheServiceBound is set even if getService returned null.
			episode.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			episode.cacheServiceBound = true;
			
			if (episode.audioCacheService != null) {
				// Uses the same cache file as the Podcast12518 list screen.
				episode.audioCacheService.switchCache("Podcast12518_cache.dat");
				
				if (episode.playlist != null) {
					AudioItem item = episode.playlist.getItem(episode.itemIndex);
					
					if (item != null) {
						episode.prepareCache(item.getKey());

						if (episode.audioService != null) {
							boolean playlistCurrent = episode.playlist.isSameAs(episode.audioService.getPlaylist());
							boolean playitemCurrent = playlistCurrent && episode.audioService.getCurrentIndex() == episode.itemIndex;
							
							// Caching starts unless the player is already on this episode. With no
							// player bound, it always starts.
							if (!playitemCurrent) {
								episode.startCache(item.getKey());
							}
						} else {
							episode.startCache(item.getKey());
						}
					}
					
					// Runs whenever a playlist exists, even if itemIndex has no item.
					episode.refreshState();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			episode.cacheServiceBound = false;
			episode.audioCacheService = null;
		}
	}
