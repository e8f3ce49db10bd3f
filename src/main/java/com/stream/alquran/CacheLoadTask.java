/*
 * Background pass over the Podcast12521 playlist that, item by item, clears stale downloaded
 * flags, starts queued downloads, stops stale playing entries and records the live state of the
 * service's current item. The cache and audio services are read once into locals, so a disconnect
 * during the loop does not null them between steps. onPostExecute uses the Boolean result to
 * decide on notifyDataSetChanged.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles each Podcast12521 item's cache state with storage and the audio service in the
 * background; the list is redrawn only when something changed.
 */
final class CacheLoadTask extends AsyncTask {
    final Podcast12521 podcast;

    CacheLoadTask(Podcast12521 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        AudioCacheService cache = podcast.audioCacheService;
        AudioService service = podcast.audioService;
        // With no playlist or no cache, nothing is checked and the list is not redrawn.
        if (podcast.playlist == null || cache == null)
            return Boolean.FALSE;
        boolean storageAvailable = StorageChecker.isMounted();
        boolean downloadAllowed = StorageChecker.isExternalStorageAvailable();
        boolean onSamePlaylist = service != null && podcast.playlist.isSamePlaylist(service.getPlaylist());
        // Falls back to AudioItem.empty() so currentItem is never null when it is passed to
        // isSameAs.
        AudioItem currentItem = onSamePlaylist ? service.getCurrentItem() : AudioItem.empty();
        // isCancelled is checked on every round, so a cancelled task stops before the next item.
        for (int i = 0; i < podcast.playlist.size() && !isCancelled(); i++) {
            AudioItem item = podcast.playlist.getItem(i);
            if (item == null)
                continue;
            String uri = item.getUri();
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (cache.contains(uri)) {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.isDownloaded() && (!storageAvailable || !podcast.isCachedFileAvailable(uri))) {
                    cache.putBoolean(uri, false);
                    changed = true;
                }
                // Without a bound audio service only the downloaded flag is reconciled, and the
                // state checks below are skipped.
                if (service == null)
                    continue;
                CacheState cacheState = cacheItem.getState();
                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                    // Only remote items that are not live streams are downloaded; other QUEUED
                    // items keep their state.
                    if (item.isRemote() && !item.getSource().isLiveStream())
                        cache.download(uri, false, false);
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!onSamePlaylist || !isCurrentItem)) {
                    cache.setItem(uri, CacheState.STOPPED);
                    changed = true;
                }
            }
            // This also runs for URIs the cache does not yet contain.
            if (onSamePlaylist && isCurrentItem) {
                if (service.isPlaying()) {
                    // changed is set even when the state was already this one, so every run
                    // redraws the list while the current item plays or is paused.
                    cache.setItem(uri, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else if (service.isPaused()) {
                    cache.setItem(uri, CacheState.PAUSED);
                    changed = true;
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (!isCancelled() && ((Boolean)result).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
