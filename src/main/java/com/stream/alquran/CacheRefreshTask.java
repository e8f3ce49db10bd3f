/*
 * Brings each playlist entry's cache record into line with storage and with what the playback
 * service is doing, then refreshes the list if anything changed. doInBackground runs on a worker
 * thread and walks the Podcast12514 activity's playlist, reading and writing the activity's
 * audioCacheService and audioService fields. onPostExecute then runs on the UI thread and asks the
 * list adapter to redraw. The cache and playlist service connections in this package each start a
 * new instance once they are bound.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Reconciles cached entries with the playlist and the playing item; returns whether anything changed.
final class CacheRefreshTask extends AsyncTask {

    public CacheRefreshTask(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    /**
     * Returns false without touching anything when either the playlist or the cache service is
     * null. Readability and writability of storage are sampled once per run, so a mount change
     * during the loop is only seen by the next run.
     */
    protected final Object doInBackground(Object aobj[]) {
        boolean changed;
        if (podcast.playlist != null && podcast.audioCacheService != null) {
            boolean readable = StorageChecker.isMounted();
            boolean writable = StorageChecker.isExternalStorageAvailable();
            // With the playback service bound, the full pass below runs; without it, the else
            // branch only clears stale downloaded flags.
            if (podcast.audioService != null) {
                boolean currentPlaylist = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
                // When the service holds another playlist, currentItem falls back to
                // AudioItem.empty(), and every later use of isCurrent is also guarded by
                // currentPlaylist.
                AudioItem currentItem = currentPlaylist ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                int count = podcast.playlist.size();
                changed = false;
                // The loop stops early on cancel, and changed keeps whatever was set so far.
                for (int k = 0; k < count && !isCancelled(); k++) {
                    AudioItem audioitem = podcast.playlist.getItem(k);
                    if (audioitem != null) {
                        String s = audioitem.getUri();
                        boolean isCurrent = audioitem.isSameAs(currentItem);
                        // Only entries that already have a cache record are reconciled in this
                        // block; the playing-state update further down runs for the current entry
                        // even without one.
                        if (podcast.audioCacheService.contains(s)) {
                            CacheItem cacheitem = podcast.audioCacheService.getItem(s);
                            // A downloaded flag is cleared when storage is unreadable or
                            // isInCache rejects the URL.
                            if (cacheitem.isDownloaded() && !(readable && podcast.isInCache(s))) {
                                podcast.audioCacheService.putBoolean(s, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // A QUEUED entry has its download started again only when storage is
                            // writable and the entry is remote and not a live stream; this call
                            // does not set changed.
                            if (writable && cachestate == CacheState.QUEUED) {
                                if (audioitem.isRemote() && !audioitem.getSource().isLiveStream())
                                    podcast.audioCacheService.download(audioitem.getUri(), false, false);
                            } else
                            if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!currentPlaylist || !isCurrent)) {
                                podcast.audioCacheService.setItem(s, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current entry is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused, and any other service state leaves it as it is.
                        // changed is set on each of these writes even if the state was already the
                        // same, so while an entry plays every run reports a change.
                        if (currentPlaylist && isCurrent) {
                            if (podcast.audioService.isPlaying()) {
                                if (podcast.audioService.isStreaming()) {
                                    podcast.audioCacheService.setItem(s, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    podcast.audioCacheService.setItem(s, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (podcast.audioService.isPaused()) {
                                podcast.audioCacheService.setItem(s, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the playback service, only the downloaded flag is reconciled, by the
                // same rule as in the full pass.
                int count = podcast.playlist.size();
                changed = false;
                for (int k = 0; k < count && !isCancelled(); k++) {
                    AudioItem audioitem = podcast.playlist.getItem(k);
                    if (audioitem != null) {
                        String s = audioitem.getUri();
                        if (podcast.audioCacheService.contains(s) && podcast.audioCacheService.getItem(s).isDownloaded()
                                && !(readable && podcast.isInCache(s))) {
                            podcast.audioCacheService.putBoolean(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        // Boxed because the raw AsyncTask type returns Object.
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    /**
     * The adapter is redrawn only when the background pass reported a change and the task was not
     * cancelled.
     */
    protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean) obj;
        if (!isCancelled() && boolean1) {
            BaseAdapter baseadapter = (BaseAdapter) podcast.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    /**
     * The activity whose playlist, service and adapter fields this task reads on a worker thread.
     */
    final Podcast12514 podcast;
}
