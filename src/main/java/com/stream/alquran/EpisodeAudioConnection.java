/*
 * Connects the Podcast12532_Episode screen to the audio service and reconciles their playlists. On
 * connect it stores the service, marks it bound and updates the seek bar. If the screen has its
 * own playlist, it either adopts the service's matching instance or hands its own playlist to an
 * idle service, and it may restart the timer for a paused track. Without a local playlist it
 * adopts the service's playlist, but only in mode 2 and only when that playlist belongs to this
 * screen class. On disconnect both the flag and the reference are cleared.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeAudioConnection implements ServiceConnection {
   final Podcast12532_Episode episode;

   EpisodeAudioConnection(Podcast12532_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.episode.audioService = (AudioService)((ServiceBinder)binder).getService();
      if(this.episode.audioService != null) {
         this.episode.playerBound = true;
         this.episode.updateSeekBar();
         if(this.episode.playlist != null) {
            Playlist playlist = this.episode.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0) {
               // Adopting the service's instance means both sides share one object, so the screen
               // sees the service's current index and state.
               if(this.episode.playlist.isSamePlaylist(playlist)) {
                  this.episode.playlist = playlist;
               } else if(playlist.getState() != PlaybackState.Preparing && playlist.getState() != PlaybackState.Playing && playlist.getState() != PlaybackState.Paused) {
                  this.episode.audioService.setPlaylist(this.episode.playlist);
                  this.episode.audioService.refresh();
               }
            } else {
               // An empty or missing service playlist is always replaced by the screen's.
               this.episode.audioService.setPlaylist(this.episode.playlist);
               this.episode.audioService.refresh();
            }

            this.episode.invalidateOptionsMenu();
            // The timer restarts only when the playlist's current index is the displayed track,
            // the service is Paused, and that item matches the service's current item.
            if(this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && this.episode.audioService.state == PlaybackState.Paused) {
               AudioItem item = this.episode.playlist.getCurrentItem();
               if(item != null && item.isSameAs(this.episode.audioService.getCurrentItem())) {
                  this.episode.startTimer();
               }
            }
         } else {
            Playlist playlist = this.episode.audioService.getPlaylist();
            if(playlist != null && playlist.size() > 0 && this.episode.audioService.getMode() == 2) {
               String className = this.episode.getClass().getName();
               // The playlist counts as this screen's when the exact class name matches its owner
               // class, or when the class name contains its owner tag.
               if(className.equals(playlist.getOwnerClass()) || className.contains(playlist.getOwnerTag())) {
                  this.episode.playlist = playlist;
                  this.episode.showTrack(this.episode.playlist.getCurrentIndex());
               }
            }
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.episode.playerBound = false;
      this.episode.audioService = null;
   }
}
