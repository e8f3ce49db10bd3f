package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Synchronizes the cache item states of the playlist with the playback service.
final class CacheSyncTask extends AsyncTask {
	/**
	 * Activity whose playlist and both services this task reads from the background thread; the
	 * adapter is touched only in onPostExecute.
	 */
	final Podcast12523 podcast;
	
	public CacheSyncTask(Podcast12523 podcast) {
		this.podcast = podcast;
	}
			
	/**
	 * Returns Boolean true when any cache entry was rewritten, so the list is redrawn only when
	 * something changed.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		
		// Both the playlist and the cache service are required; without either, nothing is written
		// and false is returned.
		if (podcast.playlist != null && podcast.audioCacheService != null) {
			// Get external storage status.
			boolean mounted = StorageChecker.isMounted();
			boolean writeable = StorageChecker.isExternalStorageAvailable();
			
			if (podcast.audioService != null) {
				// If the playback service's playlist is the current playlist.
				boolean playingPlaylist = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
				
				// Get currently playing track.
				AudioItem playingItem;
				// For another playlist an empty item stands in, so nothing here counts as
				// selected.
				if (playingPlaylist) {
					playingItem = podcast.audioService.getCurrentItem();
				} else {
					playingItem = AudioItem.empty();
				}
				
				// Get playlist size.
				int itemCount = podcast.playlist.size();
				
				for (int i = 0; i < itemCount; i++) {
					// Checked before each item; a cancelled run keeps writes already made.
					if (isCancelled()) {
						break;
					}
					
					AudioItem item = podcast.playlist.getItem(i);
					if (item != null) {
						// Get item key.
						String key = item.getUri();
						
						// Is track selected?
						boolean selected = item.isSameAs(playingItem);
						
						// Does cache store the item.
						if (podcast.audioCacheService.contains(key)) {
							CacheItem cacheItem = podcast.audioCacheService.getItem(key);
							
							// Reset the loaded flag unless storage is mounted and the track check passes.
							boolean reload = (cacheItem.isDownloaded() && (mounted && podcast.isDownloaded(key)) == false);
							// Clears the loaded flag when storage is unmounted or isTrackPending
							// returns false. Example: mounted and pending keeps it; unmounted
							// always clears it.
							if (reload) {
								// Set item status.
								podcast.audioCacheService.putBoolean(key, false);
								changed = true;
							}

							// Get cache item state.
							CacheState state = cacheItem.getState();

							// If external storage is available.
							if (writeable) {
								// If item is queued.
								if (state == CacheState.QUEUED) {
									// If item can be downloaded and is not complete, it has to be downloaded.
									if (item.isRemote()) {
										// Queued items download only when storage is writable, the
										// item is downloadable and its settings are incomplete.
										if (item.getSource().isLiveStream() == false) {
											// Start the download.
											podcast.audioCacheService.download(item.getUri(), false, false);
										}
									}
								}
							}
							
							// If status indicates media track is playing, but currently playing item is not this item.
							if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (playingPlaylist == false || selected == false)) {
								// Resets a stale playing or streaming mark, so at most the
								// selected item keeps one.
								podcast.audioCacheService.setItem(key, CacheState.STOPPED);
								
								// Update status on the screen.
								changed = true;
							}
						}
						
						// If this is the item the service is playing.
						if (playingPlaylist && selected) {
							// Is track being played.
							if (podcast.audioService.isPlaying()) {
								// Media file is being streamed.
								if (podcast.audioService.isStreaming()) {
									// Update the cache item state.
									podcast.audioCacheService.setItem(key, CacheState.STREAMING);
									
									// Update status on the screen.
									changed = true;
								} else {
									// Local file is being played.
									podcast.audioCacheService.setItem(key, CacheState.PLAYING);
									
									// Update status on the screen.
									changed = true;
								}
							} else {
								// Is playback paused.
								if (podcast.audioService.isPaused()) {
									// Paused for current track.
									podcast.audioCacheService.setItem(key, CacheState.PAUSED);
									
									// Update status on the screen.
									changed = true;
								}
							}
						}
					}
				}
			} else {
				// Get playlist size.
				int itemCount = podcast.playlist.size();
				
				// Without a playback service, only the loaded flags are reconciled; play states
				// stay as they are.
				for (int i = 0; i < itemCount; i++) {
					if (isCancelled()) {
						break;
					}
					
					AudioItem item = podcast.playlist.getItem(i);
					if (item != null) {
						// Get item key.
						String key = item.getUri();
						
						// Reset the loaded flag unless storage is mounted and the track check passes.
						if (podcast.audioCacheService.contains(key) && podcast.audioCacheService.getItem(key).isDownloaded()
								&& (mounted && podcast.isDownloaded(key)) == false) {
							podcast.audioCacheService.putBoolean(key, false);
							changed = true;
						}
					}
				}
			}
		}
		
		// Return true if cache view should be refreshed.
		return new Boolean(changed);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		// Runs on the main thread, where the adapter may be notified.
		Boolean changed = (Boolean) result;
		
		if (!isCancelled() && changed) {
			// Assumes the list adapter is a BaseAdapter.
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
	    	}
		}
	}
	
	@Override
	protected final void onCancelled() {
	}
}
