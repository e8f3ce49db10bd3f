/*
 * Wires the Podcast12520 list screen to the audio cache service. On connect it stores the service,
 * selects the Podcast12520 cache file, and turns on play-on-load if the player already holds this
 * playlist. It then points the list adapter at the cache for item status and starts the cache load
 * task. On disconnect it clears the bound flag, calls clearPlaybackListener and detaches the
 * adapter from the cache.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    final class Podcast12520CacheServiceConnection implements ServiceConnection {
		final Podcast12520 podcast;
		
		Podcast12520CacheServiceConnection(Podcast12520 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			podcast.audioCache = (AudioCacheService)((ServiceBinder)service).getService();
			podcast.audioCacheBound = true;
			podcast.audioCache.switchCache("Podcast12520_cache.dat");
			
			if (podcast.audioService != null && podcast.playlist != null) {
				if (podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {
					podcast.audioService.setPlayOnLoad(true);
				}
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(podcast.audioCache);
			}
			
			Podcast12520.startCacheLoadTask(podcast);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			podcast.audioCacheBound = false;
			Podcast12520.clearPlaybackListener(podcast);

			PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
			if (adapter != null) {
				// The cast to CacheManager fixes which setStatusSource signature receives the
				// null.
				adapter.setStatusSource((CacheManager)null);
			}
		}
	}
