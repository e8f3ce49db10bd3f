/*
 * Brings the podcast playlist's per-track cache records in line with storage and the playback
 * service on a background thread, then refreshes the list if anything changed. doInBackground
 * walks each playlist item, clears downloaded flags whose files are no longer cached on mounted
 * storage, starts queued downloads when storage is writable, resets stale playing or streaming
 * states to stopped, and stamps the service's current track as streaming, playing or paused. It
 * returns whether any record changed, and onPostExecute uses that to call notifyDataSetChanged on
 * the list adapter unless the task was cancelled. Without a playback service only the
 * downloaded-flag check runs.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask8 extends AsyncTask {
   final Podcast12530 podcast;

   public CacheRefreshTask8(Podcast12530 podcast){
      this.podcast=podcast;
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      // Set by any record change and returned as the task result, so the list is redrawn only when
      // something actually changed.
      boolean update = false;
      if ((podcast.playlist != null) && (podcast.audioCacheService != null)) {
         // Storage status is read once up front and reused for every track in the loop.
         boolean isMounted = StorageChecker.isMounted();
         boolean isWritable = StorageChecker.isExternalStorageAvailable();
         int trackCount;
         if (podcast.audioService != null) {
            // Loaded-track handling applies only when the service holds this same playlist;
            // otherwise an empty item is used and includesLoaded stays false, which also blocks
            // the state stamping below.
            boolean includesLoaded = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
            AudioItem loadedItem = includesLoaded ? podcast.audioService.getCurrentItem() : AudioItem.empty();
            trackCount = podcast.playlist.size();
            // isCancelled is checked on each pass so a cancelled task stops early; tracks not yet
            // visited keep their old records.
            for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
               AudioItem item = podcast.playlist.getItem(i);
               if (item != null) {
                  String file = item.getUri();
                  boolean isLoaded = item.isSameAs(loadedItem);
                  if (podcast.audioCacheService.contains(file)) {
                     CacheItem cacheItem = podcast.audioCacheService.getItem(file);
                     // clear the cached flag unless storage is mounted and the file is protected
                     if (cacheItem.isDownloaded() && !((isMounted) && (podcast.isFileCached(file)))) {
                        podcast.audioCacheService.putBoolean(file, false);
                        update = true;
                     }
                     CacheState state = cacheItem.getState();
                     // A queued item is downloaded only when storage is writable and the item is
                     // remote and not a live stream; on unwritable storage a queued item falls
                     // through to the else branch, fails its test and stays queued.
                     if (isWritable && (state == CacheState.QUEUED)) {
                        if ((item.isRemote()) && (!item.getSource().isLiveStream()))
                           podcast.audioCacheService.download(item.getUri(), false, false);
                     }
                     else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!includesLoaded) || (!isLoaded))) {
                        podcast.audioCacheService.setItem(file, CacheState.STOPPED);
                        update = true;
                     }
                  }
                  // The else binds to the isPlaying test, so a loaded track that is neither
                  // playing nor paused keeps whatever record it had.
                  if (includesLoaded && isLoaded)
                     if (podcast.audioService.isPlaying()) {
                        if (podcast.audioService.isStreaming()) {
                           podcast.audioCacheService.setItem(file, CacheState.STREAMING);
                           update = true;
                        }
                        else {
                           podcast.audioCacheService.setItem(file, CacheState.PLAYING);
                           update = true;
                        }
                     } else if (podcast.audioService.isPaused()) {
                        podcast.audioCacheService.setItem(file, CacheState.PAUSED);
                        update = true;
                     }
               }
            }
         }
         else {
            trackCount = podcast.playlist.size();
            for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
               AudioItem item = podcast.playlist.getItem(i);
               if (item != null) {
                  String file = item.getUri();
                  // Only downloaded records are checked here; continue skips tracks whose file is
                  // still cached on mounted storage, and the rest lose their downloaded flag.
                  if ((podcast.audioCacheService.contains(file)) && (podcast.audioCacheService.getItem(file).isDownloaded())) {
                     if ((isMounted) && (podcast.isFileCached(file)))
                        continue;
                     podcast.audioCacheService.putBoolean(file, false);
                     update = true;
                  }
               }
            }
         }
      }
      return new Boolean(update);
   }

   @Override
   protected final void onCancelled() {

   }

   @Override
   protected final void onPostExecute(Object result) {
      boolean update = (Boolean)result;
      // A cancelled task never touches the adapter, even if records were already changed.
      if ((!isCancelled()) && (update)) {
         BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }
}
