/*
 * Runs in the background over the Podcast12518 playlist and reconciles cache entries with storage
 * and the player. Downloaded entries whose file is gone, or whose medium is unmounted, get
 * putBoolean(key, false). With the player bound, it also sends queued remote items that are not
 * live streams to download when storage is available. It turns stale PLAYING or STREAMING marks
 * into STOPPED and marks the player's current item as STREAMING, PLAYING or PAUSED. doInBackground
 * returns whether anything changed, and onPostExecute refreshes the list only in that case.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

    final class PodcastCacheCleanupTask extends AsyncTask<Object, Object, Object> {
		
		final Podcast12518 podcast;

		public PodcastCacheCleanupTask(Podcast12518 podcast) {
			super();
			this.podcast = podcast;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;

			// Without a playlist or a cache service nothing is checked and the result is false.
			if (podcast.playlist != null && podcast.audioCacheService != null) {
				boolean audioAvailable = StorageChecker.isMounted();
				boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
				AudioItem currentItem;
				
				if (podcast.audioService != null) {
					boolean playlistCurrent = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
					
					currentItem = playlistCurrent ? podcast.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = podcast.playlist.size();
					// isCancelled is checked before each item, so a cancel stops the scan early;
					// changes already made are kept.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = podcast.playlist.getItem(i);
						
						if (item != null) {
							String key = item.getUri();
							boolean current = item.isSameAs(currentItem);
							
							if (podcast.audioCacheService.contains(key)) {
								CacheItem cacheItem = podcast.audioCacheService.getItem(key);
								
								if (cacheItem.isDownloaded()) {
									// An unmounted medium counts as a missing file, so every
									// downloaded entry is marked not downloaded.
									boolean exists = audioAvailable && podcast.hasCachedFile(key);
									
									if (!exists) {
										podcast.audioCacheService.putBoolean(key, false);
										changed = true;
									}
								}
									
								CacheState state = cacheItem.getState();
								
								// e.g. a QUEUED remote item that is not a live stream starts
								// downloading; with storage unavailable, QUEUED falls to the next
								// branch, which ignores it.
								if (storageAvailable && state == CacheState.QUEUED) {
									if (item.isRemote() && !item.getSource().isLiveStream()) {
										podcast.audioCacheService.download(item.getUri(), false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// Clears play marks from items the player is no longer on,
									// including every item when the player holds another playlist.
									if (!playlistCurrent || !current) {
										podcast.audioCacheService.setItem(key, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// Runs even when contains(key) was false, so the player's current item
							// gets its state set here.
							if (playlistCurrent && current) {
								if (podcast.audioService.isPlaying()) {
									if (podcast.audioService.isStreaming()) {
										podcast.audioCacheService.setItem(key, CacheState.STREAMING);
										changed = true;
									} else {
										podcast.audioCacheService.setItem(key, CacheState.PLAYING);
										changed = true;
									}
								} else if (podcast.audioService.isPaused()) {
									podcast.audioCacheService.setItem(key, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = podcast.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = podcast.playlist.getItem(i);
						
						if (item != null) {
							String key = item.getUri();
							
							if (podcast.audioCacheService.contains(key)) {
								CacheItem cacheItem = podcast.audioCacheService.getItem(key);
								
								if (cacheItem.isDownloaded()) {
									boolean exists = audioAvailable && podcast.hasCachedFile(key);
									
									if (!exists) {
										podcast.audioCacheService.putBoolean(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			// A cancelled task leaves the adapter untouched even if entries changed.
			if (!isCancelled()) {
				if (changed) {
					BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
