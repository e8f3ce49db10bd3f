/*
 * Runs in the background over each item of the podcast's playlist. It compares each cache entry
 * with what is on disk and with the player's current item, and writes corrections back through the
 * cache service. There are two loops, one for when a player service is bound and one for when it
 * is not. onPostExecute refreshes the list adapter only when a correction was made and the task
 * was not cancelled.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the playlist in line with storage and player state;
 * yields whether anything changed.
 */
final class CacheSyncTask2 extends AsyncTask {
    final Podcast12525 podcast;

    public CacheSyncTask2(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    /**
     * Returns Boolean false at once when either the playlist or the cache service is missing;
     * onPostExecute casts the result back to Boolean.
     */
    protected final Object doInBackground(Object[] object) {
        boolean changed = false;
        if (podcast.playlist != null && podcast.audioCacheService != null) {
            // Storage state is read once per run, not per item, so a mount change during the loop
            // is seen only on the next run.
            boolean externalAvailable = StorageChecker.isMounted();
            boolean externalReadable = StorageChecker.isExternalStorageAvailable();
            int count;
            AudioItem playlistItem;
            String uri;
            CacheItem cacheItem;
            CacheState state;
            if (podcast.audioService != null) {
                // When the player holds another playlist, AudioItem.empty() takes the place of the
                // player's current item in the isSameAs tests below.
                boolean isCurrentPlaylist = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
                AudioItem currentItem;
                if (isCurrentPlaylist) {
                    currentItem = podcast.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                count = podcast.playlist.size();
                // isCancelled() is checked before each item, so a cancelled task stops early and
                // returns what it has found so far.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    playlistItem = podcast.playlist.getItem(i);
                    if (playlistItem != null) {
                        uri = playlistItem.getUri();
                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                        if (podcast.audioCacheService.contains(uri)) {
                            cacheItem = podcast.audioCacheService.getItem(uri);
                            // A downloaded entry whose file can't be confirmed, because storage is
                            // not mounted or isCachedOnDisk is false, gets putBoolean(uri, false),
                            // and the run counts as changed.
                            if (cacheItem.isDownloaded() && !(externalAvailable && podcast.isCachedOnDisk(uri))) {
                                podcast.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }

                            state = cacheItem.getState();
                            // A queued entry starts a download only when storage is readable and
                            // the item is remote and not a live stream.
                            if (externalReadable && state == CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.getSource().isLiveStream()) {
                                    podcast.audioCacheService.download(playlistItem.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // An entry still marked playing or streaming that is not the
                                // player's current item is reset to STOPPED.
                                podcast.audioCacheService.setItem(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the player's current item, the cache state follows the player:
                        // STREAMING or PLAYING while it plays, PAUSED when it is paused, and
                        // untouched otherwise. changed is set even if the state was already the
                        // same, so the adapter refreshes on every run while something plays.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (podcast.audioService.isPlaying()) {
                                if (podcast.audioService.isStreaming()) {
                                    podcast.audioCacheService.setItem(uri, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    podcast.audioCacheService.setItem(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (podcast.audioService.isPaused()) {
                                podcast.audioCacheService.setItem(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound, only the downloaded check runs; play states are not
                // touched.
                count = podcast.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    playlistItem = podcast.playlist.getItem(i);
                    if (playlistItem != null) {
                        uri = playlistItem.getUri();
                        if (podcast.audioCacheService.contains(uri)) {
                            cacheItem = podcast.audioCacheService.getItem(uri);
                            if (cacheItem.isDownloaded() && !(externalAvailable && podcast.isCachedOnDisk(uri))) {
                                podcast.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    protected final void onCancelled() {}

    protected final void onPostExecute(Object object) {
        Boolean bool = (Boolean) object;
        // A cancelled task skips the refresh even when it reported changes.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
