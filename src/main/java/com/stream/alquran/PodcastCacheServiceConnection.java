package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    /**
     * Updates the activity when the audio cache service is bound and unbound.
     */
    final class PodcastCacheServiceConnection implements ServiceConnection {

        final Podcast12530 activity;
        
        /**
         * Instantiates a new activity service connection.
         */
        PodcastCacheServiceConnection(final Podcast12530 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws.
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.audioCacheBound = true;
            
            // tell the service to use the playlist cache.
            activity.audioCacheService.switchCache("Podcast12530_cache.dat");
            
            
            // only do this if the audio service is running and the playlist
            // is valid.
            if ((activity.audioService != null) && (activity.playlist != null)) {
                
                // the audio service is playing this playlist.
                if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                    // Playback mode is switched on only when the service already plays this
                    // activity's list.
                    activity.audioService.setPlayOnLoad(true);
                }
            }
            
            // update the status source for the playlist adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            
            if (adapter != null) {
                // From here on, the adapter reads item status from the cache service; with no
                // adapter this step is skipped.
                adapter.setStatusSource(activity.audioCacheService);
            }
            
            // update the UI.
            activity.downloadTask = new CacheRefreshTask8(activity);
            activity.downloadTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            activity.audioCacheBound = false;
            // The bound flag is cleared before the shared service state is released.
            activity.audioCacheService = null;
            
            
            // get a handle to the playlist adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            
            if (adapter != null) {
                // A null source detaches the adapter; the cast fixes the parameter type the null
                // is passed as.
                adapter.setStatusSource(null);
            }
        }
    }
