package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

    /**
     * Updates the activity when the audio service is bound and unbound.
     */
    final class EpisodeServiceConnection9 implements ServiceConnection {

        final Podcast12529_Episode episode;
        
        /**
         * Instantiates a new activity service connection.
         */
        EpisodeServiceConnection9(final Podcast12529_Episode episode) {
            this.episode = episode;
        }
        
        /**
         * Updates the activity when the audio service is connected.
         *
         * @param className the class name.
         * @param service the service binder.
         */
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws.
            episode.audioService = (AudioService) ((ServiceBinder) service).getService();
            
            // null-pointer check for the audio service.
            if (episode.audioService == null) {
                // A null service leaves serviceBound unchanged and skips all setup.
                return;
            }
            
            episode.serviceBound = true;
            episode.updateSeekBar();
            
            // setup some playback prereqs.
            if (episode.playlist != null) {
                final Playlist svcList = episode.audioService.getPlaylist();
                
                // If the service has no list or an empty one, this episode's list is handed over
                // and started.
                if ((svcList == null) || (svcList.size() == 0)) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                }
                
                // check if the playlists are the same.
                else {
                    
                    if (episode.playlist.isSamePlaylist(svcList)) {
                        // Adopting the service's instance makes this activity and the service
                        // share one Playlist object.
                        episode.playlist = svcList;
                    }
                    
                    // note the list in the service.
                    else {
                        
                        // since these playlists are different, we may need to
                        // play a new one. however, if it is busy preparing for
                        // playback, we should not clobber it.
                        final PlaybackState temp = svcList.getState();
                        
                        // A different list is replaced only when the service list is not
                        // Preparing, Playing or Paused, so a list in use keeps running.
                        if ((temp != PlaybackState.Preparing) && (temp != PlaybackState.Playing)
                                && (temp != PlaybackState.Paused)) {
                            episode.audioService.setPlaylist(episode.playlist);
                            episode.audioService.refresh();
                        }
                        
                        // otherwise, we just wait until one finishes
                        // preparation.
                    }
                }
                
                // update the player state to match the current service item in
                // the correct mode.
                episode.invalidateOptionsMenu();
                
                // this should keep the track index in synch.
                if (episode.audioService != null) {
                    // The index is read from episode.playlist, which is the service's own object
                    // when the lists matched above.
                    final int svcIndex = episode.playlist.getCurrentIndex();
                    
                    // The loading indicator is hidden only when the service is paused on the same
                    // index and the same item.
                    if ((svcIndex == episode.currentTrack)
                            && (episode.audioService.state == PlaybackState.Paused)) {
                        
                        final AudioItem item = episode.playlist.getCurrentItem();
                        
                        if ((item != null) && item.isSameAs(episode.audioService.getCurrentItem())) {
                            episode.hideLoading();
                        }
                    }
                }
            }
            
            // we're re-connecting from a backgrounded playlist.
            else {
                // With no list of its own, the activity adopts the service list only if it has
                // items, the mode is 2 and the owner matches.
                final Playlist svcList = episode.audioService.getPlaylist();
                
                if ((svcList != null) && (svcList.size() > 0)
                        && (episode.audioService.getMode() == 2)) {
                    
                    // getName gives the fully qualified class name, e.g.
                    // com.stream.alquran.Podcast12529_Episode; an owner is matched by equal class
                    // name or by the name containing the owner name.
                    final String lastSlashClass = episode.getClass().getName();
                    
                    if (lastSlashClass.equals(svcList.getOwnerClass())
                            || lastSlashClass.contains(svcList.getOwnerTag())) {
                        episode.playlist = svcList;
                        
                        // now read the current track.
                        episode.showTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
        
        /**
         * Updates the activity when the audio service is disconnected.
         * 
         * @param className the class name.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            episode.serviceBound = false;
            // The reference is dropped so later callers see no service.
            episode.audioService = null;
        }
    }
