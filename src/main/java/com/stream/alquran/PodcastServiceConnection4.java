package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    /**
     * Updates the activity when the audio service is bound and unbound.
     */
    final class PodcastServiceConnection4 implements ServiceConnection {

        final Podcast12530 activity;
        
        /**
         * Instantiates a new activity service connection.
         */
        PodcastServiceConnection4(final Podcast12530 activity) {
            this.activity = activity;
        }
        
        /**
         * Updates the activity when the audio service is connected.
         *
         * @param className the class name.
         * @param service the service binder.
         */
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws.
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.audioBound = true;
            
            // remove any lingering progress bars.
            
            // setup some playback prereqs.
            if (activity.playlist != null && activity.audioService != null) {
                final Playlist svcList = activity.audioService.getPlaylist();
                
                if ((svcList == null) || (svcList.size() == 0)) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                    // The playback mode is set after start.
                    activity.audioService.setPlayOnLoad(Podcast12530.downloadsEnabled);
                }
                
                // check if the playlists are the same.
                else {
                    
                    // service playlist exists.
                    if (activity.playlist.isSamePlaylist(svcList)) {
                        // The service's instance is adopted and the service started again, and the
                        // adapter is switched to it, so the activity, the adapter and the service
                        // share one list.
                        activity.playlist = svcList;
                        
                        activity.audioService.refresh();
                        
                        // and tell the service we're playing the list we're
                        // viewing.
                        activity.audioService.setPlayOnLoad(Podcast12530.downloadsEnabled);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                        
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                
                // handle playback mode.
                // A different non-empty service list is left unchanged; the UI is refreshed either
                // way.
                activity.downloadTask = new CacheRefreshTask8(activity);
                activity.downloadTask.execute();
                
                if (activity.pendingSelection) {
                    // A pending sync is applied and then finished only once the service is bound
                    // and a playlist exists.
                    activity.bindListAdapter(activity.getListView());
                }
                
            }

            // refresh the UI.
            activity.invalidateOptionsMenu();
        }
        
        /**
         * Updates the activity when the audio service is disconnected.
         * 
         * @param className the class name.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag changes here.
            activity.audioBound = false;
        }
    }
