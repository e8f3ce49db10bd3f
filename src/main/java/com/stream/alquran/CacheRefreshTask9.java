/*
 * Runs in the background to bring the cache service's per-URL records into line with storage and
 * with the audio service, for every item in the podcast's playlist. doInBackground walks the
 * playlist. It clears downloaded flags whose files can no longer be reached, starts queued
 * downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED states, then returns whether any
 * record changed. onPostExecute runs afterwards on the UI thread and refreshes the list adapter
 * only if something changed and the task was not cancelled.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask9 extends AsyncTask {
   final Podcast12533 podcast;

   public CacheRefreshTask9(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   protected final Object doInBackground(Object... params) {
      boolean changed;
      // Without a playlist or a cache service there is nothing to reconcile, so the task reports
      // no change.
      if(this.podcast.playlist != null && this.podcast.audioCacheService != null) {
         // Both storage checks are read once before the loop, so every item is judged against the
         // same snapshot.
         boolean readable = StorageChecker.isMounted();
         boolean writable = StorageChecker.isExternalStorageAvailable();
         if(this.podcast.audioService != null) {
            boolean samePlaylist = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
            // The service's current item is used only when the service holds the same playlist;
            // otherwise AudioItem.empty() is compared against each item.
            AudioItem currentItem = samePlaylist ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.podcast.playlist.size();
            changed = false;

            // The loop stops as soon as the task is cancelled, leaving later items unexamined;
            // changed still reflects the items already handled.
            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.podcast.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  boolean isCurrent = item.isSameAs(currentItem);
                  // Only URLs the cache already has records for are checked here; the current-item
                  // block below can still set a state for any item.
                  if(this.podcast.audioCacheService.contains(url)) {
                     CacheItem cacheItem = this.podcast.audioCacheService.getItem(url);
                     // drop the cached flag when the file can no longer be reached
                     if(cacheItem.isDownloaded() && !(readable && this.podcast.isCachedFileAvailable(url))) {
                        this.podcast.audioCacheService.putBoolean(url, false);
                        changed = true;
                     }

                     // The state comes from the record fetched above, before any flag change made
                     // in this iteration.
                     CacheState state = cacheItem.getState();
                     // A queued item downloads only when storage is writable and the source is
                     // remote and not a live stream; on unwritable storage it falls to the
                     // else-if, which does not match QUEUED, so it stays queued.
                     if(writable && state == CacheState.QUEUED) {
                        if(item.isRemote() && !item.getSource().isLiveStream()) {
                           this.podcast.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        this.podcast.audioCacheService.setItem(url, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The live service flags then overwrite the current item's state: streaming
                  // takes priority over plain playing, and paused is set only when not playing.
                  // When neither applies, the state written above is kept.
                  if(samePlaylist && isCurrent) {
                     if(this.podcast.audioService.isPlaying()) {
                        if(this.podcast.audioService.isStreaming()) {
                           this.podcast.audioCacheService.setItem(url, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.podcast.audioCacheService.setItem(url, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.podcast.audioService.isPaused()) {
                        this.podcast.audioCacheService.setItem(url, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without the audio service only the file-availability check runs, and stored playback
            // states are left as they are.
            int count = this.podcast.playlist.size();
            changed = false;

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.podcast.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  if(this.podcast.audioCacheService.contains(url) && this.podcast.audioCacheService.getItem(url).isDownloaded()
                        && !(readable && this.podcast.isCachedFileAvailable(url))) {
                     this.podcast.audioCacheService.putBoolean(url, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         changed = false;
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled() {}

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task never touches the adapter, and an unchanged result skips redrawing the
      // list.
      if(!this.isCancelled() && changed) {
         // The cast is needed because notifyDataSetChanged is defined on BaseAdapter.
         BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }
}
