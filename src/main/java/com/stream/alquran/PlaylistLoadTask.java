/*
 * doInBackground reads the screen's playlist, audioCacheService and audioService fields on a
 * worker thread and writes corrected flags and states through audioCacheService. onPostExecute
 * then runs on the UI thread and redraws the list when any write happened. The two loops share the
 * storage check; only the loop that runs while the audio service is bound also fixes play states.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Walks the playlist off the UI thread and brings each cache entry's state in line with storage
 * and the playing item. The Boolean result tells whether the list must be redrawn.
 */
final class PlaylistLoadTask extends AsyncTask<Object, Void, Object>
{
    /**
     * The owner screen. Its fields are read on the worker thread and its adapter is used on the UI
     * thread.
     */
    final Podcast12537   				podcast;

    public PlaylistLoadTask(Podcast12537 podcast) {
        super();
        this.podcast = podcast;
    }
    
    /**
     * Empty, so a cancelled run never redraws the list.
     */
    @Override 
    protected final void onCancelled() {} 
    @Override 
    protected final void onPostExecute(Object result) {
        // doInBackground always returns a non-null Boolean, so this unboxing never meets null.
        Boolean refresh = (Boolean)result;
        if (!isCancelled() && refresh) {
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            // With no adapter set there is nothing to redraw.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    
    @Override 
    protected final Object doInBackground(Object... args) {
        boolean refresh = false;
        
        // Without a playlist or a cache service nothing is changed, and false is returned.
        if (podcast.playlist != null && podcast.audioCacheService != null) {
            // Both storage checks are sampled once per run, so a change during the loop shows up
            // only on the next run.
            boolean mounted = StorageChecker.isMounted();
            boolean writable = StorageChecker.isExternalStorageAvailable();
            boolean sameList = false;
            int count;
            
            if (podcast.audioService != null) {
                sameList = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
                // sameIndex is only ever used together with sameList, so comparing against the
                // empty item on a different list never marks an entry as current.
                AudioItem currentItem = sameList ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                
                count = podcast.playlist.size();
                // The loop stops once the task is cancelled, and changes already made are kept.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // A null item is skipped, and its cache entry is left as it is.
                    AudioItem item = podcast.playlist.getItem(i);
                    
                    if (item != null) {
                        String fileName = item.getUri();
                        boolean sameIndex = item.isSameAs(currentItem);

                        if (podcast.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(fileName);
                            
                            if (cacheItem.isDownloaded()) {
                                // A complete entry is marked false when storage is unmounted or
                                // isFileActive rejects its file.
                                if (!mounted || !Podcast12537.isDownloaded(podcast, fileName)) {
                                    podcast.audioCacheService.putBoolean(fileName, false);
                                    refresh = true;
                                }
                            }

                            CacheState status = cacheItem.getState();

                            // A QUEUED entry restarts its download only on writable storage, for a
                            // downloadable item that is not yet complete.
                            if (writable && status == CacheState.QUEUED) {
                                // Items that are not remote, and live streams, stay QUEUED after
                                // this run.
                                if (item.isRemote() && !item.getSource().isLiveStream())
                                    podcast.audioCacheService.download(item.getUri(), false, false);
                            }
                            else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current one is reset to STOPPED.
                                if (!sameList || !sameIndex) {
                                    podcast.audioCacheService.setItem(fileName, CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // Runs last, and even for files not in the cache, so the live player state
                        // overwrites whatever was stored for the current item.
                        if (sameList && sameIndex) {
                            // Example: the service plays item 3 and its entry already says
                            // PLAYING. The reset above is skipped, PLAYING is written again and
                            // refresh turns true, so every run during playback or pause redraws
                            // the list.
                            if (podcast.audioService.isPlaying()) {
                                // If the player is neither playing nor paused, the current item's
                                // stored state is left untouched.
                                podcast.audioCacheService.setItem(fileName, podcast.audioService.isStreaming() ?
                                                                  CacheState.STREAMING : CacheState.PLAYING);
                                refresh = true;
                            }
                            else if (podcast.audioService.isPaused()) {
                                podcast.audioCacheService.setItem(fileName, CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }                    
                }
            }
            else {
                // Without the audio service only the storage check applies, and play states stay
                // as stored.
                count = podcast.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = podcast.playlist.getItem(i);
                    
                    if (item != null) {
                        String fileName = item.getUri();
                        if (podcast.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = podcast.audioCacheService.getItem(fileName);
                            
                            if (cacheItem.isDownloaded()) {
                                if (!mounted || !Podcast12537.isDownloaded(podcast, fileName)) {
                                    podcast.audioCacheService.putBoolean(fileName, false);
                                    refresh = true;
                                }
                            }
                        }
                    }                    
                }                
            }
        }
        
        // Boxed to fit the Object result that onPostExecute casts back.
        return new Boolean(refresh);
    }
}
