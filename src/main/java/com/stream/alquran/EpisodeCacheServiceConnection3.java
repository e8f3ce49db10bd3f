/*
 * Binds the episode screen to the audio cache service. On connect it stores the service and
 * selects the Podcast12518 cache file. It then refreshes the cache state of the track at
 * m_currentTrack and restores that track's saved position, unless the player is already on that
 * same track, and finally updates the menu. On disconnect it clears the reference and the bound
 * flag, so other episode code sees no cache.
 */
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
			episode.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			episode.cacheServiceBound = true;
			
			if (episode.audioCacheService != null) {
				// Selects the cache file before the state refresh and progress restore below make
				// their lookups through the service.
				episode.audioCacheService.switchCache("Podcast12518_cache.dat");
				
				if (episode.m_playlist != null) {
					AudioItem item = episode.m_playlist.getItem(episode.m_currentTrack);
					
					if (item != null) {
						episode.refreshCacheState(item.getUri());

						if (episode.m_service != null) {
							boolean playlistCurrent = episode.m_playlist.isSamePlaylist(episode.m_service.getPlaylist());
							boolean playitemCurrent = playlistCurrent && episode.m_service.getTrackIndex() == episode.m_currentTrack;
							
							// A restore happens only when the player is elsewhere, so a live
							// position is not overwritten by the saved one; e.g. with the player
							// on track 2 of the same playlist and m_currentTrack 3, track 3's
							// position is restored.
							if (!playitemCurrent) {
								episode.restoreProgress(item.getUri());
							}
						} else {
							episode.restoreProgress(item.getUri());
						}
					}
					
					episode.updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			episode.cacheServiceBound = false;
			episode.audioCacheService = null;
		}
	}
