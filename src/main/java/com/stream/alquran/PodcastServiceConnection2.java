/*
 * Binds the Podcast12518 screen to the audio cache service. On connect it selects the Podcast12518
 * cache file and enables play-on-load when the player already holds this playlist. It then sets
 * the adapter's status source and starts the cache cleanup. On disconnect it clears the bound
 * flag, cancels any infoTask and detaches the adapter from the cache.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    final class PodcastServiceConnection2 implements ServiceConnection {
		final Podcast12518 podcast;
		
		PodcastServiceConnection2(Podcast12518 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			podcast.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			podcast.cacheServiceBound = true;
			podcast.audioCacheService.switchCache("Podcast12518_cache.dat");
			
			if (podcast.audioService != null && podcast.playlist != null) {
				if (podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {
					podcast.audioService.setPlayOnLoad(true);
				}
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(podcast.audioCacheService);
			}
			
			podcast.startCacheCleanup();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			podcast.cacheServiceBound = false;
			if (podcast.infoTask != null) {
				// cancel(true) lets the task's thread be interrupted, and the reference is dropped
				// so the task is not cancelled again later.
				podcast.infoTask.cancel(true);
				podcast.infoTask = null;
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(null);
			}
		}
	}
