/*
 * Runs a background pass that matches the cache service's per-item records against storage and
 * playback for a Podcast12516 playlist, then refreshes the list if anything changed.
 * doInBackground reads the screen's playlist, audioService and audioCacheService fields. Without
 * the audio service it only calls putBoolean(key, false) on downloaded items whose file check
 * fails or whose storage is not mounted. With the service it also starts queued downloads, resets
 * stale PLAYING or STREAMING marks and records the current item's state. The Boolean result
 * reaches onPostExecute, which calls notifyDataSetChanged on the adapter.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask<Object, Object, Object>
{
	final Podcast12516 podcast;

	public CacheRefreshTask3(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean changed = false;

		if (podcast.playlist != null && podcast.audioCacheService != null)
		{
			boolean isMounted = StorageChecker.isMounted();
			boolean isWritable = StorageChecker.isExternalStorageAvailable();

			if (podcast.audioService != null)
			{
				boolean samePlaylist = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
				// current is only used together with samePlaylist below, so the empty item used
				// for another playlist never changes the outcome.
				AudioItem currentItem = (samePlaylist) ? podcast.audioService.getCurrentItem() : AudioItem.empty();

				// The loop also checks isCancelled, so a cancelled task stops early, and
				// onPostExecute does not act on it.
				for (int i = 0, num = podcast.playlist.size(); i < num && !isCancelled(); i++)
				{
					AudioItem item = podcast.playlist.getItem(i);
					if (item != null)
					{
						String key = item.getUri();
						boolean current = item.isSameAs(currentItem);

						if (podcast.audioCacheService.contains(key))
						{
							CacheItem cacheItem = podcast.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded())
							{
								// A downloaded item is flagged false unless storage is mounted and
								// isCachedFile returns true for its key.
								boolean pinned = isMounted && podcast.isCachedFile(key);
								if (!pinned)
								{
									podcast.audioCacheService.putBoolean(key, false);
									changed = true;
								}
							}

							CacheState cState = cacheItem.getState();

							// Items that are not QUEUED, or any item when external storage is not
							// writable, go to the stop check; only a QUEUED item on writable
							// storage reaches the download branch.
							if (!isWritable || cState != CacheState.QUEUED)
							{
								if (cState == CacheState.PLAYING || cState == CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark is kept only for the service's
									// current item in the same playlist; every other item is reset
									// to STOPPED.
									if (!samePlaylist || !current)
									{
										podcast.audioCacheService.setItem(key, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							else
							{
								if (item.isRemote())
								{
									// Queued live streams are never downloaded; only remote items
									// that are not live are passed to download.
									if (!item.getSource().isLiveStream())
									{
										podcast.audioCacheService.download(item.getUri(), false, false);
									}
								}
							}

						}

						// Runs after the cache checks, so the current item's live state overwrites
						// anything set above, and setItem is called whether or not the key was
						// already in the cache.
						if (samePlaylist && current)
						{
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
				// Without the audio service only the downloaded-file check runs, and stored
				// playback states are left as they are.
				for (int i = 0, num = podcast.playlist.size(); i < num && !isCancelled(); i++)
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
								boolean pinned = isMounted && podcast.isCachedFile(key);
								if (!pinned)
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

		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{

	}

	@Override
	protected final void onPostExecute(Object param)
	{
		Boolean result = (Boolean)param;

		if (!isCancelled() && result)
		{
			BaseAdapter lAdapter = (BaseAdapter)podcast.getListAdapter();
			if (lAdapter != null)
				lAdapter.notifyDataSetChanged();
		}
	}
}
