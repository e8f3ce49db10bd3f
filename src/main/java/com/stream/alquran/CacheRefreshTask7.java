/*
 * Runs in the background to bring the cache service's per-track records in line with the
 * activity's playlist and with what the audio service is playing, then redraws the list if
 * anything was written. doInBackground walks every playlist item. It clears the keep flag of
 * downloaded items whose file is no longer found and passes QUEUED remote items to download again.
 * It sets PLAYING or STREAMING items that are no longer current to STOPPED and gives the current
 * item the service's live state. It reads the activity's playlist, audioService and
 * audioCacheService fields from the worker thread. The boolean result goes to onPostExecute, which
 * calls notifyDataSetChanged on the list adapter.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

    /**
     * PodcastCacheConnection4 creates and executes this task in its onServiceConnected, keeping it
     * in the activity's cacheLoadTask field.
     */
    final class CacheRefreshTask7 extends AsyncTask<Object, Object, Boolean> {

        final Podcast12529 activity;

        /**
         * Instantiates a new cache refresh task.
         */
        public CacheRefreshTask7(final Podcast12529 activity) {
            this.activity = activity;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final Boolean doInBackground(final Object... args) {
            // Set by each branch that writes a state or flag to the cache service, so the list is
            // redrawn only when at least one record was written.
            boolean updateUI = false;

            // Without a playlist or cache service the task returns false, so onPostExecute leaves
            // the list alone.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once before the loops, so every item is judged against the same storage
                // check.
                final boolean checkExists = StorageChecker.isMounted();
                // Gates the re-download of QUEUED items below.
                final boolean lowStorage = StorageChecker.isExternalStorageAvailable();

                // check the playlist status first.
                if (activity.audioService != null) {
                    // True only when the service holds this very list; otherwise no item of this
                    // playlist is treated as the current one.
                    final boolean playlistRunning = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());

                    // get a handle to the currently-playing track.
                    AudioItem playing = AudioItem.empty();

                    // With another list running, playing stays the empty item, and every PLAYING
                    // or STREAMING record in this list is set to STOPPED below.
                    if (playlistRunning) {
                        playing = activity.audioService.getCurrentItem();
                    }

                    final int numItems = activity.playlist.size();

                    // Checks isCancelled on each pass, so a cancel stops the walk mid-list and
                    // writes already made stay in place.
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            // The item's URI is the key for every cache lookup and write.
                            final String cacheKey = item.getUri();
                            final boolean currentItem = item.isSameAs(playing);

                            // Items without a cache record skip the flag and state checks but
                            // still reach the playback-state block below.
                            if (activity.audioCacheService.contains(cacheKey)) {
                                final CacheItem cacheItem = 
                                    activity.audioCacheService.getItem(cacheKey);

                                // drop the keep flag unless storage is there and the item is kept.
                                if (cacheItem.isDownloaded()
                                        && !(checkExists && Podcast12529.isDownloaded(activity, cacheKey))) {
                                    // Example: a record marked downloaded while storage is not
                                    // mounted (checkExists false) gets its flag set to false
                                    // without calling Podcast12529.isDownloaded.
                                    activity.audioCacheService.putBoolean(cacheKey, false);
                                    updateUI = true;
                                }
                                
                                // Only QUEUED, PLAYING and STREAMING lead to action here; any
                                // other state is left as it is.
                                final CacheState state = cacheItem.getState();

                                // With writable storage, a queued item that is remote and whose source
                                // is not local is passed to download again.
                                if (lowStorage && (state == CacheState.QUEUED)) {                                    
 
                                    // Local items and live streams are never passed to download
                                    // from here.
                                    if (item.isRemote() && !item.getSource().isLiveStream()) {
                                        // Does not set updateUI, so a re-queue alone does not
                                        // redraw the list.
                                        activity.audioCacheService.download(item.getUri(), false, false);
                                    }
 
                                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && 
                                        (!playlistRunning || !currentItem)) {
                                    // Example: the service moved from track 2 to track 3, and
                                    // track 2 still says PLAYING; it is not the current item, so
                                    // it is set to STOPPED.
                                    activity.audioCacheService.setItem(cacheKey, CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // Runs whether or not the item had a cache record.
                            if (playlistRunning && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // Streaming is checked only inside isPlaying, so an active
                                    // stream is recorded as STREAMING and other playback as
                                    // PLAYING.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItem(cacheKey,
                                                CacheState.STREAMING);
                                        updateUI = true;
                                    } else {
                                        activity.audioCacheService.setItem(cacheKey,
                                                CacheState.PLAYING);
                                        updateUI = true;
                                    }
                                }

                                else if (activity.audioService.isPaused()) {
                                    // A paused service marks the item PAUSED; a service that is
                                    // neither playing nor paused leaves the record unchanged.
                                    activity.audioCacheService.setItem(cacheKey,
                                            CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }

                }

                // no audio service: only the keep flags are checked.
                else {
                    // With no audio service, no playback state is known, so this pass repeats only
                    // the keep-flag check of the loop above.
                    final int numItems = activity.playlist.size();

                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String cacheKey = item.getUri();

                            if (activity.audioCacheService.contains(cacheKey)) {
                                final CacheItem cacheItem = 
                                    activity.audioCacheService.getItem(cacheKey);

                                if (cacheItem.isDownloaded()
                                        && !(checkExists && Podcast12529.isDownloaded(activity, cacheKey))) {
                                    activity.audioCacheService.putBoolean(cacheKey, false);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }

            // Handed to onPostExecute on the UI thread.
            return new Boolean(updateUI);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(final Boolean res) {

            // A cancelled task or a pass with no writes leaves the list untouched.
            if (!isCancelled() && res.booleanValue()) {
                // The cast assumes the list adapter is a BaseAdapter; a null adapter is skipped.
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
