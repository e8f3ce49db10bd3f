package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Task for refreshing displayed cache status.
final class CacheRefreshTask2 extends AsyncTask
{
	final Podcast12515 podcast;
	
	public CacheRefreshTask2(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		// True only if some cache entry changed, so the list is redrawn only then.
		boolean needsUpdate = false;
		if ((this.podcast.playlist != null) && (this.podcast.audioCacheService != null))
		{
			// Storage state is read once per run, not once per track.
			boolean internalStorageReady = StorageChecker.isMounted();
			boolean externalStorageReady = StorageChecker.isExternalStorageAvailable();
			if (this.podcast.audioService != null)
			{
				boolean playlistCurrent = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
				// When the service holds another playlist, the empty item makes no track current,
				// so stale PLAYING or STREAMING entries are reset.
				AudioItem currentItem = playlistCurrent ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
				int tracks = this.podcast.playlist.size();
				
				int track = 0;
				// isCancelled is checked per track, so a cancel stops the scan between items.
				while ((track < tracks) && (!isCancelled()))
				{
					AudioItem item = this.podcast.playlist.getItem(track);
					if (item != null)
					{
						String location = item.getUri();
						boolean currentTrack = item.isSameAs(currentItem);
						
						if (this.podcast.audioCacheService.contains(location))
						{
							CacheItem cacheItem = this.podcast.audioCacheService.getItem(location);
							if (cacheItem.isDownloaded())
							{
								// The downloaded flag survives only if storage is readable and
								// isCachedFileAvailable returns true for this location. Otherwise it is set
								// to false.
								boolean updateCache = internalStorageReady && this.podcast.isCachedFileAvailable(location);
								// Marked as downloaded but not confirmed on storage: clear the flag.
								if (!updateCache)
								{
									this.podcast.audioCacheService.putBoolean(location, updateCache);
									needsUpdate = true;
								}
							}
							
							// With writable storage, a QUEUED entry goes to the retry branch.
							// Every other case only resets PLAYING or STREAMING entries that are
							// not the current track.
							CacheState cacheState = cacheItem.getState();
							
							// Queued items are only handled while storage is writable.
							if ((!externalStorageReady) || (cacheState != CacheState.QUEUED))
							{
								// Marked as playing but not the current track.
								if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && ((!playlistCurrent) || (!currentTrack)))
								{
									// Change state to stopped.
									this.podcast.audioCacheService.setItem(location, CacheState.STOPPED);
									needsUpdate = true;
								}
							}
							// Caching is enabled for this item but no download is active. Retry.
							else if (item.isRemote() && (!item.getSource().isLiveStream()))
							{
								// Restarts a download only when caching is enabled and none is
								// active, which avoids starting a duplicate.
								this.podcast.audioCacheService.download(item.getUri(), false, false);
							}
						}
						
						// Update cache state from status in audio service.
						if ((playlistCurrent) && (currentTrack))
							if (this.podcast.audioService.isPlaying())
							{
								// The current track's state is overwritten from the live service
								// on every run, after any reset above. Streaming is checked before
								// plain playing.
								if (this.podcast.audioService.isStreaming())
								{
									this.podcast.audioCacheService.setItem(location, CacheState.STREAMING);
									needsUpdate = true;
								}
								else
								{
									this.podcast.audioCacheService.setItem(location, CacheState.PLAYING);
									needsUpdate = true;
								}
							}
							else if (this.podcast.audioService.isPaused())
							{
								// A stopped current track keeps whatever state the cache already
								// had.
								this.podcast.audioCacheService.setItem(location, CacheState.PAUSED);
								needsUpdate = true;
							}
					}
					track++;
				}
			}
			else // No audio service available.
			{
				// Iterate through all items in playlist.
				int tracks = this.podcast.playlist.size();
				// Without an audio service no track can be current, so only downloaded flags are
				// checked.
				int track = 0;
				while ((track < tracks) && (!isCancelled()))
				{
					AudioItem item = this.podcast.playlist.getItem(track);
					if (item != null)
					{
						String location = item.getUri();
						if (this.podcast.audioCacheService.contains(location))
						{
							CacheItem cacheItem = this.podcast.audioCacheService.getItem(location);
							if (cacheItem.isDownloaded())
							{
								boolean updateCache = internalStorageReady && this.podcast.isCachedFileAvailable(location);
								// Marked as downloaded but not confirmed on storage: clear the flag.
								if (!updateCache)
								{
									this.podcast.audioCacheService.putBoolean(location, updateCache);
									needsUpdate = true;
								}
							}
						}
					}
					track++;
				}
			}
		}
		
		// Boxed for onPostExecute, which unboxes it without a null check.
		return new Boolean(needsUpdate);
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		boolean updateNeeded = ((Boolean)result).booleanValue();
		// A cancel that lands after the scan has finished still suppresses the redraw.
		if ((!isCancelled()) && (updateNeeded))
		{
			BaseAdapter adapter = ((BaseAdapter)this.podcast.getListAdapter());
			if (adapter != null) 
				adapter.notifyDataSetChanged();

		}
	}
	
	/**
	 * Nothing is undone on cancel. Entries already changed stay changed.
	 */
	@Override
	protected final void onCancelled()
	{
		
	}
}
