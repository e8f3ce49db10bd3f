/*
 * Runs one background pass over the podcast's playlist to bring each cache entry's stored state in
 * line with storage and the audio service, then refreshes the list if anything changed.
 * doInBackground reads the playlist, audioCacheService and audioService that it shares with the
 * Podcast12534 it holds. With an audio service bound, it also starts queued downloads, resets
 * entries left PLAYING or STREAMING to STOPPED, and marks the service's current track. Without
 * one, it only rechecks downloaded entries. Its Boolean result goes to onPostExecute, which
 * notifies the list adapter unless the task was cancelled.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask {

    /**
     * Activity whose playlist, services and list adapter the task reads and updates.
     */
    final Podcast12534 podcast;

    public CacheSyncTask4 (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    // following function does background task of resolving cache issues
    protected final Object doInBackground (Object[] params) {

        // Set only by writes to stored state, not by starting a download; onPostExecute refreshes
        // the adapter only when this ends true.
        boolean modified = false;

        // start from the beginning, proceed through the complete list
        if (this.podcast.playlist != null && this.podcast.audioCacheService != null) {

            // Both storage states are read once, so the whole pass uses one setting even if it changes
            // midway.
            boolean oldPolicy = StorageChecker.isMounted();
            boolean newPolicy = StorageChecker.isExternalStorageAvailable();

            // With no audio service there is no current track, so the else branch runs only the
            // downloaded-file check.
            if (this.podcast.audioService != null) {

                boolean mediaList =  this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
                // When the service holds another playlist, mediaList stays false and the empty
                // item is compared instead, so the marking block further down is skipped.
                AudioItem mediaItem = mediaList ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();

                // The size is read once before the loop, and cancellation is checked before each
                // item so a cancelled pass stops early.
                final int itemCount = this.podcast.playlist.size();

                for (int i = 0; i < itemCount && isCancelled() == false; i++) {

                    AudioItem item = this.podcast.playlist.getItem(i);

                    if (item != null) {

                        // True when this playlist item is the service's current item.
                        boolean matchingTrack = false;
                        String uri = item.getUri();

                        if (item.isSameAs(mediaItem))
                            matchingTrack = true;

                        // following if section determines that certain item is available in cache
                        if (this.podcast.audioCacheService.contains(uri)) {

                            // Fetched only after contains succeeds for the same uri.
                            CacheItem item1 = this.podcast.audioCacheService.getItem(uri);

                            if (item1.isDownloaded()) {

                                // For a complete entry, the boolean stored for uri is set to
                                // false. This always happens when storage is not mounted, otherwise
                                // only when the file is not in use.
                                if (!oldPolicy) {
                                    this.podcast.audioCacheService.putBoolean(uri, false);
                                    modified = true;

                                } else if (!this.podcast.isCachedFileAvailable(uri)) {
                                    this.podcast.audioCacheService.putBoolean(uri, false);
                                    modified = true;
                                }
                            }

                            CacheState cacheState = item1.getState();

                            // A queued entry is started only when storage is writable and the
                            // item is still downloadable and unfinished.
                            if (newPolicy && cacheState == CacheState.QUEUED) {

                                // Local items and live streams are not downloaded, so their QUEUED
                                // entry stays queued.
                                if (item.isRemote() && item.getSource().isLiveStream() == false)
                                    this.podcast.audioCacheService.download(item.getUri(), false, false);

                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {

                                // Example: the service moves from track 2 to track 3 on this
                                // playlist; track 2's entry, still PLAYING, becomes STOPPED here,
                                // and track 3's entry is set by the block below.
                                if (!mediaList || !matchingTrack) {
                                    this.podcast.audioCacheService.setItem(uri, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // Live service state overrides the cached state for the current track;
                        // when the service is neither playing nor paused, the entry is left
                        // unchanged.
                        if (mediaList && matchingTrack) {

                            if (this.podcast.audioService.isPlaying()) {

                                if (this.podcast.audioService.isStreaming()) {
                                    this.podcast.audioCacheService.setItem(uri, CacheState.STREAMING);
                                    modified = true;

                                } else {
                                    this.podcast.audioCacheService.setItem(uri, CacheState.PLAYING);
                                    modified = true;
                                }

                            } else if (this.podcast.audioService.isPaused()) {
                                this.podcast.audioCacheService.setItem(uri, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }

            } else {

                // Same downloaded-file check as the first branch, with no playback state to apply.
                final int itemCount = this.podcast.playlist.size();

                for (int i = 0; i < itemCount && isCancelled() == false; i++) {

                    AudioItem item = this.podcast.playlist.getItem(i);

                    if (item != null) {

                        String uri = item.getUri();

                        if (this.podcast.audioCacheService.contains(uri)) {

                            CacheItem item1 = this.podcast.audioCacheService.getItem(uri);

                            if (item1.isDownloaded()) {

                                if (!oldPolicy) {
                                    this.podcast.audioCacheService.putBoolean(uri, false);
                                    modified = true;

                                } else if (!this.podcast.isCachedFileAvailable(uri)) {
                                    this.podcast.audioCacheService.putBoolean(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Boxed as Object because the task uses the raw AsyncTask type; onPostExecute casts it
        // back.
        return new Boolean(modified);
    }

    // following function does nothing
    protected final void onCancelled() {}

    // following function refreshes the list when any cache entry changed
    protected final void onPostExecute (Object modified) {

        // refresh the list adapter
        if (isCancelled() == false && ((Boolean) modified).booleanValue()) {

            // The cast is needed to call notifyDataSetChanged; a null adapter means no refresh.
            BaseAdapter listAdapter = (BaseAdapter) this.podcast.getListAdapter();

            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }
}
