/*
 * Brings the AudioCacheService entries for each Podcast12517 playlist item in line with storage
 * and with AudioService. doInBackground walks the playlist once and clears downloaded flags for
 * missing files. It also starts queued downloads and sets the PLAYING, STREAMING, PAUSED or
 * STOPPED states. onPostExecute then redraws the list adapter on the UI thread when the Boolean
 * result is true. The cache connection and the cache receiver each create a new instance per run.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Reconciles cached entries with the playlist and the playing item; returns whether anything changed.
final class Podcast12517CacheLoadTask extends AsyncTask {

    Podcast12517CacheLoadTask(Podcast12517 podcast12517) {
        super();
        podcast = podcast12517;
    }

    /**
     * Runs off the UI thread; with no playlist or no cache service it changes nothing and returns
     * false.
     */
    protected final Object doInBackground(Object aobj[]) {
        // Becomes true as soon as any cache entry is written, so the adapter redraws only when
        // needed.
        boolean changed;
        if (podcast.playlist != null && podcast.cacheService != null) {
            // Storage state is sampled once per run, so a change mid-loop is seen only next run.
            boolean readable = StorageChecker.isMounted();
            boolean writable = StorageChecker.isExternalStorageAvailable();
            if (podcast.audioService != null) {
                boolean currentPlaylist = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
                // Off the service's playlist, the empty item matches nothing, so no entry counts
                // as current.
                AudioItem currentItem = currentPlaylist ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                // The size is read once, so items added during the run are not visited.
                int count = podcast.playlist.size();
                changed = false;
                // Cancellation is checked per item, so a cancelled run may leave its changes
                // partly applied.
                for (int k = 0; k < count && !isCancelled(); k++) {
                    AudioItem audioitem = podcast.playlist.getItem(k);
                    if (audioitem != null) {
                        String s = audioitem.getUri();
                        // isCurrent is computed for every item but only matters together with
                        // currentPlaylist.
                        boolean isCurrent = audioitem.isSameAs(currentItem);
                        if (podcast.cacheService.contains(s)) {
                            CacheItem cacheitem = podcast.cacheService.getItem(s);
                            // A downloaded flag is cleared when storage is unreadable or
                            // isFileCached rejects the URL.
                            if (cacheitem.isDownloaded() && !(readable && podcast.isFileCached(s))) {
                                podcast.cacheService.putBoolean(s, false);
                                changed = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // Queued entries start downloading only with writable storage and a
                            // downloadable, non-local item.
                            if (writable && cachestate == CacheState.QUEUED) {
                                // Example: with writable storage, a QUEUED entry for a remote,
                                // non-live item starts downloading. A local file or a live stream
                                // stays QUEUED.
                                if (audioitem.isRemote() && !audioitem.getSource().isLiveStream())
                                    podcast.cacheService.download(audioitem.getUri(), false, false);
                            } else
                            if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!currentPlaylist || !isCurrent)) {
                                // A playing or streaming mark on any entry other than the
                                // service's current one is reset to STOPPED.
                                podcast.cacheService.setItem(s, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is written even when it had no cache entry
                        // before.
                        if (currentPlaylist && isCurrent) {
                            // Example: while the service streams the current item, its entry
                            // becomes STREAMING. If the service is neither playing nor paused, the
                            // entry keeps its state.
                            if (podcast.audioService.isPlaying()) {
                                if (podcast.audioService.isStreaming()) {
                                    podcast.cacheService.setItem(s, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    podcast.cacheService.setItem(s, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (podcast.audioService.isPaused()) {
                                podcast.cacheService.setItem(s, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the audio service, only downloaded flags are checked.
                int count = podcast.playlist.size();
                changed = false;
                for (int k = 0; k < count && !isCancelled(); k++) {
                    AudioItem audioitem = podcast.playlist.getItem(k);
                    if (audioitem != null) {
                        String s = audioitem.getUri();
                        // The same rule as the downloaded flag test above: unreadable storage, or
                        // a URL that isFileCached rejects, clears the flag.
                        if (podcast.cacheService.contains(s) && podcast.cacheService.getItem(s).isDownloaded()
                                && !(readable && podcast.isFileCached(s))) {
                            podcast.cacheService.putBoolean(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            if (podcast.playlist != null) {
                AudioCacheService audiocacheservice = podcast.cacheService;
            }
            changed = false;
        }
        // The result is boxed because the raw AsyncTask makes doInBackground return Object.
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        // The cast matches the Boolean returned by doInBackground, which is never null, so
        // unboxing below cannot fail.
        Boolean boolean1 = (Boolean) obj;
        // The adapter is refreshed only when something changed and the task was not cancelled.
        if (!isCancelled() && boolean1) {
            BaseAdapter baseadapter = (BaseAdapter) podcast.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }

    /**
     * The activity whose playlist, services and adapter the task reads and writes from its worker
     * thread.
     */
    final Podcast12517 podcast;
}
