/*
 * Binds an episode screen to the audio service: on connect it stores the service, marks the screen
 * bound, refreshes the seek bar and reconciles the screen's playlist with the one the service
 * already holds. On disconnect it clears the service reference and the bound flag. When the screen
 * has a playlist, the service's playlist is adopted if it is the same, replaced only while the
 * service is not preparing, playing or paused, and set outright if the service has none. When the
 * screen has no playlist, it takes over the service's playlist in mode 2 if the owner matches the
 * screen's class.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
   final Podcast12527_Episode episode;

   AudioServiceConnection3(Podcast12527_Episode client) {
      this.episode = client;
   }

   public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is cast to ServiceBinder, so a binder of any other type throws
      // ClassCastException here.
      this.episode.audioService = (AudioService)((ServiceBinder)binder).getService();
      if(this.episode.audioService != null) {
         this.episode.audioBound = true;
         this.episode.updateSeekBar();
         if(this.episode.playlist != null) {
            Playlist otherPlaylist = this.episode.audioService.getPlaylist();
            if(otherPlaylist != null && otherPlaylist.size() != 0) {
               if(this.episode.playlist.isSamePlaylist(otherPlaylist)) {
                  // Adopting the service's own instance leaves the screen and the service holding
                  // one shared playlist object.
                  this.episode.playlist = otherPlaylist;
               } else if(otherPlaylist.getState() != PlaybackState.Preparing && otherPlaylist.getState() != PlaybackState.Playing && otherPlaylist.getState() != PlaybackState.Paused) {
                  this.episode.audioService.setPlaylist(this.episode.playlist);
                  this.episode.audioService.refresh();
               }
            } else {
               this.episode.audioService.setPlaylist(this.episode.playlist);
               this.episode.audioService.refresh();
            }

            this.episode.invalidateOptionsMenu();
            // The loading indicator is hidden only when the service is paused on this screen's
            // track, matched both by index and by item.
            if(this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && this.episode.audioService.state == PlaybackState.Paused) {
               AudioItem currentItem = this.episode.playlist.getCurrentItem();
               if(currentItem != null && currentItem.isSameAs(this.episode.audioService.getCurrentItem())) {
                  this.episode.hideLoading();
               }
            }
         } else {
            Playlist otherPlaylist = this.episode.audioService.getPlaylist();
            if(otherPlaylist != null && otherPlaylist.size() > 0 && this.episode.audioService.getMode() == 2) {
               String activityClassName = this.episode.getClass().getName();
               // The service's playlist is claimed when its owner class equals this screen's class
               // name or that name contains the owner tag.
               if(activityClassName.equals(otherPlaylist.getOwnerClass()) || activityClassName.contains(otherPlaylist.getOwnerTag())) {
                  this.episode.playlist = otherPlaylist;
                  this.episode.showTrack(this.episode.playlist.getCurrentIndex());
               }
            }
         }
      }

   }

   public final void onServiceDisconnected(ComponentName className) {
      this.episode.audioBound = false;
      this.episode.audioService = null;
   }
}
