/*
 * Background task that reconciles the cache state of each item in the podcast screen's playlist
 * with storage and with the audio service, and returns whether anything changed. With the service
 * bound, it clears downloaded flags whose files are gone, starts queued downloads, stops stale
 * playing or streaming states and marks the current track as streaming, playing or paused. Without
 * the service, it only clears stale downloaded flags. onPostExecute refreshes the list adapter
 * when something changed and the task was not cancelled.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class StatusRefreshTask extends AsyncTask {
   final Podcast12527 podcast;

   public StatusRefreshTask(Podcast12527 client) {
      this.podcast = client;
   }

   protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if(this.podcast.playlist != null && this.podcast.audioCacheService != null) {
         // Both storage checks are made once before the loop, so every item is judged against the
         // same storage state.
         boolean cacheReadable = StorageChecker.isMounted();
         boolean cacheWritable = StorageChecker.isExternalStorageAvailable();
         if(this.podcast.audioService != null) {
            boolean playlistActive = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
            AudioItem currentItem = null;
            if(playlistActive) {
               // When the service holds another playlist, AudioItem.empty() is compared instead of
               // the service's item; the state updates below also require playlistActive.
               currentItem = this.podcast.audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            // Despite its name, this holds the playlist size used as the loop bound.
            int cacheState = this.podcast.playlist.size();
            int index = 0;

            while(true) {
               // Cancellation is checked before each item, so a cancelled run stops part way and
               // keeps the cache writes already made.
               if(index >= cacheState || this.isCancelled()) {
                  break;
               }

               AudioItem item = this.podcast.playlist.getItem(index);
               if(item != null) {
                  String uri = item.getUri();
                  boolean currentTrack = item.isSameAs(currentItem);
                  if(this.podcast.audioCacheService.contains(uri)) {
                     CacheItem cacheItem = this.podcast.audioCacheService.getItem(uri);
                     boolean keepCached;
                     // A downloaded entry is kept only if storage is mounted and the file is still
                     // present; otherwise its downloaded flag is cleared with putBoolean(uri,
                     // false).
                     if(cacheItem.isDownloaded() && (!cacheReadable || !this.podcast.isFileCached(uri))) {
                        keepCached = false;
                     } else {
                        keepCached = true;
                     }

                     if(!keepCached) {
                        this.podcast.audioCacheService.putBoolean(uri, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // A queued item is downloaded only when storage is available and the item is
                     // a remote source that is not a live stream.
                     if(cacheWritable && state == CacheState.QUEUED) {
                        if(item.isRemote() && !item.getSource().isLiveStream()) {
                           this.podcast.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistActive || !currentTrack)) {
                        this.podcast.audioCacheService.setItem(uri, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // For the service's current track the state follows the service: STREAMING or
                  // PLAYING while playing, PAUSED while paused, unchanged otherwise. changed is
                  // set even if the state was already the same.
                  if(playlistActive && currentTrack) {
                     if(this.podcast.audioService.isPlaying()) {
                        if(this.podcast.audioService.isStreaming()) {
                           this.podcast.audioCacheService.setItem(uri, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.podcast.audioCacheService.setItem(uri, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.podcast.audioService.isPaused()) {
                        this.podcast.audioCacheService.setItem(uri, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }

               ++index;
            }
         } else {
            int count = this.podcast.playlist.size();
            int index = 0;

            while(true) {
               if(index >= count || this.isCancelled()) {
                  break;
               }

               AudioItem item = this.podcast.playlist.getItem(index);
               if(item != null) {
                  String uri = item.getUri();
                  boolean keepCached;
                  // Without the service, only the downloaded check applies and playback states are
                  // left untouched.
                  if(this.podcast.audioCacheService.contains(uri) && this.podcast.audioCacheService.getItem(uri).isDownloaded()) {
                     if(!cacheReadable || !this.podcast.isFileCached(uri)) {
                        keepCached = false;
                     } else {
                        keepCached = true;
                     }
                  } else {
                     keepCached = true;
                  }

                  if(!keepCached) {
                     this.podcast.audioCacheService.putBoolean(uri, false);
                     changed = true;
                  }
               }

               ++index;
            }
         }
      }

      // The flag is boxed because this AsyncTask's result is typed as Object.
      return new Boolean(changed);
   }

   protected final void onCancelled() {
      ;
   }

   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task leaves the list alone even if it already changed cache entries.
      if(!this.isCancelled() && changed) {
         // The screen's list adapter is cast to BaseAdapter for notifyDataSetChanged.
         BaseAdapter listAdapter = (BaseAdapter)this.podcast.getListAdapter();
         if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
         }
      }

   }
}
