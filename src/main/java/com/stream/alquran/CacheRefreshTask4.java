/*
 * Reconciles each playlist entry's cache record with storage and playback state on a background
 * thread, then redraws the list if anything changed. doInBackground reads the playlist, cache and
 * audio service through the shared podcast fields. It clears stale downloaded flags, starts queued
 * downloads, and rewrites playing, streaming and paused states. It returns a Boolean that
 * onPostExecute uses to decide whether to call notifyDataSetChanged.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask4
extends AsyncTask {
    final Podcast12520 podcast;

    public CacheRefreshTask4(Podcast12520 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean storageAvailable;
        boolean changed = false;
        // Without a playlist or a cache nothing is checked and the task reports no change.
        if (podcast.playlist != null && this.podcast.audioCache != null) {
            storageAvailable = StorageChecker.isMounted();
            boolean downloadAllowed = StorageChecker.isExternalStorageAvailable();
            if (this.podcast.audioService != null) {
                // The service's current item only counts when the service holds this same
                // playlist; otherwise an empty item is used for the comparisons below.
                boolean onSamePlaylist = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
                AudioItem currentItem = onSamePlaylist ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.podcast.playlist.size();
                int i = 0;
                // Cancellation is checked before every item, so a cancelled task stops partway and
                // returns the changes made so far.
                while (i < count && !this.isCancelled()) {
                    AudioItem item = this.podcast.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (this.podcast.audioCache.contains(uri)) {
                            CacheItem cacheItem = this.podcast.audioCache.getItem(uri);
                            // A downloaded flag is cleared when storage is not mounted or the file
                            // is no longer found cached for this uri.
                            if (cacheItem.isDownloaded() && (!storageAvailable || !Podcast12520.isCached(this.podcast, uri))) {
                                this.podcast.audioCache.putBoolean(uri, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Queued entries are downloaded only while storage allows it, and only
                            // for remote items that are not live streams.
                            if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getSource().isLiveStream()) {
                                    this.podcast.audioCache.download(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!onSamePlaylist || !isCurrentItem)) {
                                this.podcast.audioCache.setItem(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs after the stale check, so the current track ends with the
                        // service's live state when it is playing or paused; otherwise its entry
                        // is left as it was.
                        if (onSamePlaylist && isCurrentItem) {
                            if (this.podcast.audioService.isPlaying()) {
                                if (this.podcast.audioService.isStreaming()) {
                                    this.podcast.audioCache.setItem(uri, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.podcast.audioCache.setItem(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.podcast.audioService.isPaused()) {
                                this.podcast.audioCache.setItem(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    ++i;
                }
            } else {
                // With no audio service bound only the storage check runs; playback states are not
                // touched.
                int count = this.podcast.playlist.size();
                int i = 0;
                while (i < count && !this.isCancelled()) {
                    AudioItem item = this.podcast.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        if (this.podcast.audioCache.contains(uri) && this.podcast.audioCache.getItem(uri).isDownloaded() && (!storageAvailable || !Podcast12520.isCached(this.podcast, uri))) {
                            this.podcast.audioCache.putBoolean(uri, false);
                            changed = true;
                        }
                    }
                    ++i;
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // A cancelled task or an unchanged cache skips the redraw.
        if (!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter)this.podcast.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
