/*
 * Reconciles the cache service's per-item records with the current playlist, the storage state and
 * the playback state, working off the UI thread, then redraws the list on the UI thread if any
 * record changed. doInBackground walks the playlist items in order. It clears the downloaded flag
 * of items whose file or storage is gone, sends queued remote non-live items to download, and
 * moves PLAYING or STREAMING records of items that are not current to STOPPED. It reads fields of
 * the owning podcast activity, which the service connections fill in before they start it. When
 * the audio service is not bound, only the downloaded flags are checked.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Clean up the cache.
 */
final class CacheCleanupTask extends AsyncTask 
{
	/**
	 * Initialize the CacheCleanupTask object.
	 * @param podcast the owning podcast activity.
	 */
	public CacheCleanupTask(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		// Set whenever any cache record is written, so onPostExecute redraws the list only when
		// something actually changed.
		boolean changed = false;
		
		// Without the playlist or the cache service there is nothing to reconcile, and the task
		// reports false.
		if ((podcast.playlist != null) && (podcast.audioCacheService != null))
		{
			boolean canCache = StorageChecker.isMounted();
			boolean canDownload = StorageChecker.isExternalStorageAvailable();
						
			if (podcast.audioService != null)
			{
				// True when the service holds this screen's playlist, whether or not audio is
				// sounding; that is checked separately through audioService.isPlaying() further
				// down.
				boolean isPlaying = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
				
				// When the service holds another playlist, AudioItem.empty() is compared against
				// instead; isPlaying is then false, so none of the play-state updates below run.
				AudioItem currentItem = isPlaying ? podcast.audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = podcast.playlist.size();
				
				// Cancellation is checked before each item, so a cancelled task stops part way,
				// and records it already wrote stay written.
				for (int i = 0; ((i < itemCount) && (! isCancelled())); i++)
				{
					AudioItem item = podcast.playlist.getItem(i);
					
					if (item != null)
					{
						String key = item.getUri();
						boolean currentOrEmpty = item.isSameAs(currentItem);
						
						// Items with no cache record skip this cleanup but can still receive a
						// play state below.
						if (podcast.audioCacheService.contains(key))
						{
							CacheItem cacheItem = podcast.audioCacheService.getItem(key);
							
							/*
							 * If the item is cached, and
							 * either the system does not allow caching, or
							 * the current item is not in the cache list.
							 */
							if (cacheItem.isDownloaded())
							{
								// A cached file is kept only while storage is ready and
								// the file is downloaded; otherwise its cached flag is
								// cleared.
								boolean keepCache = canCache && podcast.isFileDownloaded(key);
								
								if (! keepCache)
								{
									podcast.audioCacheService.putBoolean(key, false);
									changed = true;
								}
							}
							
							CacheState state = cacheItem.getState();
							
							// For example, a QUEUED item from a live stream stays queued and is
							// not downloaded. When canDownload is false, a QUEUED item also
							// matches neither branch and is left alone.
							if (canDownload && (state == CacheState.QUEUED))
							{
								if (item.isRemote())
								{
									if (! item.getSource().isLiveStream())
									{
										podcast.audioCacheService.download(item.getUri(), false, false);
									}
								}
							}
							else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
							{
								// A record left in PLAYING or STREAMING is stopped unless the item
								// is the current item of this playlist, such as the previous track
								// after the user switched tracks.
								if (! isPlaying || ! currentOrEmpty)
								{
									podcast.audioCacheService.setItem(key, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						/*
						 * If the current item is playing.
						 */
						if (isPlaying && currentOrEmpty)
						{
							// The state is rewritten, and changed set, on every run while the
							// current item plays or is paused, even if it had no cache record; a
							// stopped current item is not touched.
							if (podcast.audioService.isPlaying())
							{
								if (podcast.audioService.isStreaming())
								{
									podcast.audioCacheService.setItem(key, CacheState.STREAMING);
									changed = true;
								}
								else
								{
									podcast.audioCacheService.setItem(key, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (podcast.audioService.isPaused())
							{
								podcast.audioCacheService.setItem(key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				/*
				 * If audio service is not available.
				 */
				int itemCount = podcast.playlist.size();
				
				// No play state can be known without the audio service, so only the
				// downloaded-flag check runs here.
				for (int i = 0; ((i < itemCount) && (! isCancelled())); i++)
				{
					AudioItem item = podcast.playlist.getItem(i);
					
					if (item != null)
					{
						String key = item.getUri();
						
						if (podcast.audioCacheService.contains(key))
						{
							CacheItem cacheItem = podcast.audioCacheService.getItem(key);
							
							if (cacheItem.isDownloaded())
							{
								boolean keepCache = canCache && podcast.isFileDownloaded(key);
								
								if (! keepCache)
								{
									podcast.audioCacheService.putBoolean(key, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}
		
		// Returned boxed because the raw AsyncTask hands the result to onPostExecute as an Object.
		return new Boolean(changed);
	}
	
	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean) result;
		
		// A cancelled task leaves the list as it is, even if it already changed records.
		if (! isCancelled())
		{
			if (changed)
			{
				// The list is only redrawn, because the row states are read from the cache service
				// that the adapter uses as its status source.
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private final Podcast12535 podcast;
}
