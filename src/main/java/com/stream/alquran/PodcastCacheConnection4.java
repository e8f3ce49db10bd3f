package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    /**
     * Service connection for the cache management service.
     */
    final class PodcastCacheConnection4 implements ServiceConnection {

        final Podcast12529 activity;
        
        /**
         * Instantiates a new podcast cache connection.
         */
        PodcastCacheConnection4(final Podcast12529 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onServiceConnected(final ComponentName name,
                final IBinder service) {
            // The binder is cast to ServiceBinder, so this connection only works with a service
            // that returns one; any other binder throws ClassCastException here.
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.cacheServiceBound = true;
            
            // tell the service to use the playlist cache.
            activity.audioCacheService.switchCache("Podcast12529_cache.dat");
            
            
            // only do this if the audio service is running and the playlist
            // is valid.
            if ((activity.audioService != null) && (activity.playlist != null)) {
                
                // the audio service is playing this playlist.
                if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                    // Playback mode is switched on only when the service already plays the list
                    // this activity shows.
                    activity.audioService.setPlayOnLoad(true);
                }
            }
            
            // update the status source for the playlist adapter.
            final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            
            if (adapter != null) {
                // From here on, the adapter reads item status from the cache service; with no list
                // adapter this step is skipped.
                adapter.setStatusSource(activity.audioCacheService);
            }
            
            // update the UI.
            activity.cacheLoadTask = new CacheRefreshTask7(activity);
            activity.cacheLoadTask.execute();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            activity.cacheServiceBound = false;
            // The bound flag is cleared before the shared service state is released.
            activity.audioCacheService = null;
            
            
            // get a handle to the playlist adapter.
            final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            
            if (adapter != null) {
                // A null source detaches the adapter from the lost service; the cast fixes the
                // parameter type the null is passed as.
                adapter.setStatusSource(null);
            }
        }
    }
