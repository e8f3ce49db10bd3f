/*
 * Runs off the UI thread to walk the screen's playlist against the cache service. It clears
 * downloaded marks whose file is gone or whose storage is unmounted. When the audio service is
 * bound, it also resets stale playback states and copies the service's current state onto the item
 * the service is handling. doInBackground returns a Boolean that onPostExecute reads on the UI
 * thread to decide whether to refresh the list adapter.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Background pass that reconciles cache entries for every playlist item with storage and playback
 * state. It returns whether anything changed, so the list is redrawn only then.
 */
final class CacheCleanupTask2 extends AsyncTask
{
  final Podcast12536 podcast;

  public CacheCleanupTask2(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Without a playlist or cache, it reports no change.
    if ((this.podcast.playlist != null) && (this.podcast.cacheService != null))
    {
      // Both storage checks are taken once before the loop, so every item is judged against the
      // same snapshot.
      boolean storageReady = StorageChecker.isMounted();
      boolean canDownload = StorageChecker.isExternalStorageAvailable();
      if (this.podcast.audioService != null)
      {
        // This decides whether this screen's list is the one the service holds; only then does the
        // service's current item matter.
        boolean isActivePlaylist = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
        // isCurrent is only used together with isActivePlaylist, so the placeholder item never
        // drives a state change.
        AudioItem currentItem = isActivePlaylist ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.podcast.playlist.size();
        changed = false;
        // Cancellation stops the loop early; changed then covers only the items already visited.
        for (int index = 0; (index < count) && (!isCancelled()); index++)
        {
          AudioItem item = this.podcast.playlist.getItem(index);
          if (item != null)
          {
            String url = item.getUri();
            // For example, if the service is on item 3 of this playlist, only item 3 gets
            // isCurrent true, and only its PLAYING or STREAMING state escapes the reset below.
            boolean isCurrent = item.isSameAs(currentItem);
            if (this.podcast.cacheService.contains(url))
            {
              CacheItem cacheItem = this.podcast.cacheService.getItem(url);
              // A mark is kept only while storage is ready and the url is protected.
              if ((cacheItem.isDownloaded()) && ((!storageReady) || (!Podcast12536.cachedFileExists(this.podcast, url))))
              {
                // cachedFileExists is only consulted when storage is ready, because the ||
                // short-circuits on an unmounted store.
                this.podcast.cacheService.putBoolean(url, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // Queued items whose source is unavailable are dequeued only when downloads are
              // allowed. This does not set changed.
              if ((canDownload) && (state == CacheState.QUEUED))
              {
                // Only remote items that are not live streams are requested again, with both
                // download flags false.
                if ((item.isRemote()) && (!item.getSource().isLiveStream()))
                  this.podcast.cacheService.download(item.getUri(), false, false);
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!isActivePlaylist) || (!isCurrent)))
              {
                // A stale PLAYING or STREAMING state on an item the service isn't handling is
                // reset to STOPPED.
                this.podcast.cacheService.setItem(url, CacheState.STOPPED);
                changed = true;
              }
            }
            // mirror the service's playback state on the item it is currently handling
            if ((isActivePlaylist) && (isCurrent))
            {
              // This applies whether or not the url was found in the cache above.
              if (this.podcast.audioService.isPlaying())
              {
                // Streaming is checked first, so a playing item that is streamed is marked
                // STREAMING rather than PLAYING.
                if (this.podcast.audioService.isStreaming())
                {
                  this.podcast.cacheService.setItem(url, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.podcast.cacheService.setItem(url, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.podcast.audioService.isPaused())
              {
                // If the service is neither playing nor paused, the item's state is not touched
                // here.
                this.podcast.cacheService.setItem(url, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // With no service bound, only the marks are reconciled.
        int count = this.podcast.playlist.size();
        // This uses the same loop and cancellation rule as the bound branch, without the playback
        // states.
        changed = false;
        for (int index = 0; (index < count) && (!isCancelled()); index++)
        {
          AudioItem item = this.podcast.playlist.getItem(index);
          if (item != null)
          {
            String url = item.getUri();
            if ((this.podcast.cacheService.contains(url)) && (this.podcast.cacheService.getItem(url).isDownloaded()) && ((!storageReady) || (!Podcast12536.cachedFileExists(this.podcast, url))))
            {
              this.podcast.cacheService.putBoolean(url, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      changed = false;
    }
    // The result is boxed because this raw AsyncTask passes results as Object.
    return new Boolean(changed);
  }

  /**
   * Nothing is done on cancel; AsyncTask calls onCancelled instead of onPostExecute then, so the
   * list is not refreshed.
   */
  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    // The cast relies on doInBackground returning a Boolean, which every path does.
    Boolean changed = (Boolean)result;
    // A cancelled task, or one with no changes, leaves the list untouched.
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      ListAdapter listAdapter = this.podcast.getListAdapter();
      // The cast assumes the adapter is a BaseAdapter; notifyDataSetChanged makes the list redraw
      // its rows.
      if (listAdapter != null)
        ((BaseAdapter)listAdapter).notifyDataSetChanged();
    }
  }
}
