/*
 * Background task that reconciles each playlist item's record in the audio cache service with
 * storage and with the playback service, then refreshes the list on the UI thread if any record
 * changed. It reads the playlist, audioCacheService and audioService fields of the podcast. When
 * the service is bound, it also resumes queued downloads and rewrites playback states. Without the
 * service, it only clears the downloaded flag of items whose files are gone.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that updates cache status for all items in the playlist.
 */
class CacheStatusTask extends AsyncTask {

	final Podcast12528 podcast;

	public CacheStatusTask(Podcast12528 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Update download/streaming status for all items in background.
	 * 
	 * @param params
	 *            Unused parameters
	 * @return Boolean indicating if any updates occurred
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// Set by every cache write below. onPostExecute uses it to decide whether to redraw the
		// list.
		boolean hasChanges = false;
		
		// Without a playlist or a cache service nothing is checked, and the result is false.
		if (podcast.playlist != null && podcast.audioCacheService != null) {
			// Both storage checks run once per pass. When storage cannot be read, fileExists stays
			// false, so every downloaded item has its flag cleared.
			boolean canRead = StorageChecker.isMounted();
			boolean canWrite = StorageChecker.isExternalStorageAvailable();

			if (podcast.audioService != null) {
				// Service is available - track playback state
				boolean isCurrent = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
				// When the service holds a different playlist, items are compared against
				// AudioItem.empty() rather than against that other playlist's current item.
				AudioItem currentItem = isCurrent ? podcast.audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = podcast.playlist.size();

				// Cancellation is checked on every item, so a cancelled pass stops partway but
				// still returns the changes it made so far.
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = podcast.playlist.getItem(i);
					if (item == null)
						continue;

					// The item's URI is the key for every cache lookup and write in this pass.
					String itemId = item.getUri();
					boolean isCurrentItem = item.isSameAs(currentItem);

					// Check if item is in cache
					if (podcast.audioCacheService.contains(itemId)) {
						CacheItem cacheItem = podcast.audioCacheService.getItem(itemId);

						// Check if cache file still exists
						if (cacheItem.isDownloaded()) {
							boolean fileExists = false;
							if (canRead) {
								fileExists = podcast.isInCache(itemId);
							}
							if (!fileExists) {
								podcast.audioCacheService.putBoolean(itemId, false);
								hasChanges = true;
							}
						}

						// Check state transitions
						CacheState currentState = cacheItem.getState();
						// A QUEUED item is restarted only when storage is writable, the item is
						// remote and it is not a live stream. Issuing the download does not set
						// hasChanges.
						if (canWrite && currentState == CacheState.QUEUED) {
							// Resume queued downloads
							if (item.isRemote() && !item.getSource().isLiveStream()) {
								podcast.audioCacheService.download(item.getUri(), false, false);
							}
						} else if (currentState == CacheState.PLAYING
								|| currentState == CacheState.STREAMING) {
							// Handle stale playback state
							if (!isCurrent || !isCurrentItem) {
								// A PLAYING or STREAMING record on an item that is not the
								// service's current one is reset to STOPPED.
								podcast.audioCacheService.setItem(itemId, CacheState.STOPPED);
								hasChanges = true;
							}
						}
					}

					// Update state for currently playing/paused item
					if (isCurrent && isCurrentItem) {
						// The current item's state is overwritten from the service. If the service
						// is neither playing nor paused, the record is left as it is.
						if (podcast.audioService.isPlaying()) {
							if (podcast.audioService.isStreaming()) {
								podcast.audioCacheService.setItem(itemId, CacheState.STREAMING);
								hasChanges = true;
							} else {
								podcast.audioCacheService.setItem(itemId, CacheState.PLAYING);
								hasChanges = true;
							}
						} else {
							if (podcast.audioService.isPaused()) {
								podcast.audioCacheService.setItem(itemId, CacheState.PAUSED);
								hasChanges = true;
							}
						}
					}
				}
			} else {
				// Service not available - just check cache file existence
				int itemCount = podcast.playlist.size();
				// Without the service, playback states are not touched, so a stale PLAYING record
				// stays until a pass runs with the service bound.
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = podcast.playlist.getItem(i);
					if (item == null)
						continue;

					String itemId = item.getUri();
					if (podcast.audioCacheService.contains(itemId)) {
						CacheItem cacheItem = podcast.audioCacheService.getItem(itemId);
						if (cacheItem.isDownloaded()) {
							boolean fileExists = false;
							if (canRead) {
								fileExists = podcast.isInCache(itemId);
							}
							if (!fileExists) {
								podcast.audioCacheService.putBoolean(itemId, false);
								hasChanges = true;
							}
						}
					}
				}
			}
		}

		// The result is boxed because the task uses raw AsyncTask types, and onPostExecute unboxes
		// it.
		return new Boolean(hasChanges);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		boolean hasChanges = ((Boolean) result).booleanValue();
		// A cancelled task never refreshes the list, even if it changed records before it stopped.
		if (!isCancelled() && hasChanges) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
