/*
 * Binds an episode screen to AudioService. On connect it stores the service, marks it bound and
 * syncs progress, then reconciles the screen's playlist with the service's playlist. On disconnect
 * it clears both fields. When the screen has its own playlist, an identical service playlist is
 * adopted. A different one is replaced only if it is empty or is not preparing, playing or paused.
 * When the screen has no playlist, it adopts the service's playlist if the service is in mode 2
 * and the playlist's owner matches this activity class.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection
{
    final Podcast12537_Episode 				episode;

    AudioServiceConnection(Podcast12537_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioServiceBound = false;
        episode.audioService = null;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        episode.audioService = ((ServiceBinder<AudioService>)service).getService();
        
        if (episode.audioService != null) {
            episode.audioServiceBound = true;
            episode.syncProgress();

            if (episode.playlist != null) {
                Playlist currentPlaylist = episode.audioService.getPlaylist();
                
                // An absent or empty service playlist is replaced outright, and refresh() follows
                // setPlaylist each time the service's list is replaced.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                }
                else if (episode.playlist.isSamePlaylist(currentPlaylist))
                    episode.playlist = currentPlaylist;
                else if (currentPlaylist.getState() != PlaybackState.Preparing && 
                       currentPlaylist.getState() != PlaybackState.Playing && 
                       currentPlaylist.getState() != PlaybackState.Paused) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                }

                episode.invalidateOptionsMenu();
                
                // The paused-item check runs only when the screen's current index equals its shown
                // track, so the progress animation pauses only for that track.
                if (episode.audioService != null && episode.playlist.getCurrentIndex() == episode.trackIndex) {
                    if (episode.audioService.state == PlaybackState.Paused) {
                        AudioItem newItem = episode.playlist.getCurrentItem();
                        
                        if (newItem != null && newItem.isSameAs(episode.audioService.getCurrentItem()))
                            episode.pauseProgressAnimation();
                    }                    
                }
            }
            else {
                Playlist currentPlaylist = episode.audioService.getPlaylist();
                
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                    episode.audioService.getMode() == 2) {
                    String activityClassName = episode.getClass().getName();
                    
                    // Ownership matches on either the exact class name or the class name
                    // containing the owner tag.
                    if (activityClassName.equals(currentPlaylist.getOwnerClass()) ||
                        activityClassName.contains(currentPlaylist.getOwnerTag())) {
                        episode.playlist = currentPlaylist;
                        episode.showTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }
}
