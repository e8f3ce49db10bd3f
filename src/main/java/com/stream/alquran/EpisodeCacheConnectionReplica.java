/*
 * Connects the Podcast12533_Episode screen to the audio cache service. It selects this podcast's
 * cache file and then restores the displayed track's status, saved position and download menu
 * entries. On disconnect the bound flag and the reference are reset.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnectionReplica implements ServiceConnection {
   final Podcast12533_Episode episode;

   EpisodeCacheConnectionReplica(Podcast12533_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.episode.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      // cacheBound becomes true before the null check, even if getService returned null.
      this.episode.cacheBound = true;
      if(this.episode.audioCacheService != null) {
         // The cache switch comes first, so the later status and position lookups follow it.
         this.episode.audioCacheService.switchCache("Podcast12533_cache.dat");
         if(this.episode.playlist != null) {
            AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
            if(item != null) {
               this.episode.updateCacheStatus(item.getUri());
               if(this.episode.audioService != null) {
                  // the service position wins when it is playing this very track
                  if(!(this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) && this.episode.audioService.getTrackIndex() == this.episode.currentTrack)) {
                     // For example, if the screen shows track 4 while the service plays track 1,
                     // track 4's stored position is restored.
                     this.episode.restoreCachedPosition(item.getUri());
                  }
               } else {
                  this.episode.restoreCachedPosition(item.getUri());
               }
            }

            // The download menu entries are updated only when a playlist is present.
            this.episode.updateDownloadMenuItems();
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.episode.cacheBound = false;
      this.episode.audioCacheService = null;
   }
}
