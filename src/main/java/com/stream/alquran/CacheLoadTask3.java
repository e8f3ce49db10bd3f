package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Background pass that reconciles cache entries for every playlist item with storage and playback
 * state. It returns whether anything changed, so the list is redrawn only then.
 */
final class CacheLoadTask3 extends AsyncTask
{
  final Podcast12536 podcast;

  public CacheLoadTask3(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Without a playlist or cache, it reports no change.
    if ((this.podcast.playlist != null) && (this.podcast.audioCache != null))
    {
      boolean storageReady = StorageChecker.isMounted();
      boolean canDownload = StorageChecker.isExternalStorageAvailable();
      if (this.podcast.audioService != null)
      {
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
            boolean isCurrent = item.isSameAs(currentItem);
            if (this.podcast.audioCache.contains(url))
            {
              CacheItem cacheItem = this.podcast.audioCache.getItem(url);
              // A mark is kept only while storage is ready and the url is protected.
              if ((cacheItem.isDownloaded()) && ((!storageReady) || (!Podcast12536.isProtected(this.podcast, url))))
              {
                this.podcast.audioCache.putBoolean(url, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // Queued items whose source is unavailable are dequeued only when downloads are
              // allowed. This does not set changed.
              if ((canDownload) && (state == CacheState.QUEUED))
              {
                if ((item.isRemote()) && (!item.getSource().isLiveStream()))
                  this.podcast.audioCache.download(item.getUri(), false, false);
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!isActivePlaylist) || (!isCurrent)))
              {
                // A stale PLAYING or STREAMING state on an item the service isn't handling is
                // reset to STOPPED.
                this.podcast.audioCache.setItem(url, CacheState.STOPPED);
                changed = true;
              }
            }
            // mirror the service's playback state on the item it is currently handling
            if ((isActivePlaylist) && (isCurrent))
            {
              // This applies whether or not the url was found in the cache above.
              if (this.podcast.audioService.isPlaying())
              {
                if (this.podcast.audioService.isStreaming())
                {
                  this.podcast.audioCache.setItem(url, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.podcast.audioCache.setItem(url, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.podcast.audioService.isPaused())
              {
                this.podcast.audioCache.setItem(url, CacheState.PAUSED);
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
        changed = false;
        for (int index = 0; (index < count) && (!isCancelled()); index++)
        {
          AudioItem item = this.podcast.playlist.getItem(index);
          if (item != null)
          {
            String url = item.getUri();
            if ((this.podcast.audioCache.contains(url)) && (this.podcast.audioCache.getItem(url).isMarked()) && ((!storageReady) || (!Podcast12536.isProtected(this.podcast, url))))
            {
              this.podcast.audioCache.putBoolean(url, false);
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
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    Boolean changed = (Boolean)result;
    // A cancelled task, or one with no changes, leaves the list untouched.
    if ((!isCancelled()) && (changed.booleanValue()))
    {
      ListAdapter listAdapter = this.podcast.getListAdapter();
      if (listAdapter != null)
        ((BaseAdapter)listAdapter).notifyDataSetChanged();
    }
  }
}
