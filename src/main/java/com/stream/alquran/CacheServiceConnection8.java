/*
 * Connects an episode screen to the audio cache service, switches the cache to this podcast's file
 * and refreshes the current track's cache status, saved progress and menu items. On disconnect it
 * clears the cache reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {
   final Podcast12527_Episode episode;

   CacheServiceConnection8(Podcast12527_Episode client) {
      this.episode = client;
   }

   public final void onServiceConnected(ComponentName className, IBinder binder) {
      this.episode.audioCache = (AudioCacheService)((ServiceBinder)binder).getService();
      // The bound flag is set before the returned service is checked for null.
      this.episode.cacheBound = true;
      if(this.episode.audioCache != null) {
         // The switch comes first so that the status and progress read below come from this
         // podcast's cache file.
         this.episode.audioCache.switchCache("Podcast12527_cache.dat");
         if(this.episode.playlist != null) {
            AudioItem trackItem = this.episode.playlist.getItem(this.episode.currentTrack);
            if(trackItem != null) {
               this.episode.refreshCacheStatus(trackItem.getUri());
               boolean doUpdate;
               // Saved progress is loaded only when this track is not the service's current track;
               // for that track the service's live position is left in place.
               if(this.episode.audioService != null) {
                  boolean playlistActive = this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist());
                  boolean current = playlistActive && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
                  if(!current) {
                     doUpdate = true;
                  } else {
                     doUpdate = false;
                  }
               } else {
                  doUpdate = true;
               }

               if(doUpdate) {
                  this.episode.updateCachedProgress(trackItem.getUri());
               }
            }

            this.episode.updateMenuItems();
         }
      }

   }

   public final void onServiceDisconnected(ComponentName className) {
      this.episode.cacheBound = false;
      this.episode.audioCache = null;
   }
}
