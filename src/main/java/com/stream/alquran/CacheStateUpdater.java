/*
 * Recomputes the episode screen's status from the playback and cache services and then refreshes
 * its menu items.
 */
package com.stream.alquran;

final class CacheStateUpdater implements Runnable {
   final Podcast12530_Episode$AudioCacheServiceReceiver receiver;

   CacheStateUpdater(Podcast12530_Episode$AudioCacheServiceReceiver receiver){
      this.receiver=receiver;
   }

   public final void run() {
      // Live playback state wins: playing or paused from the playback service is shown first, and
      // only otherwise is the stored cache state for the current file loaded; with neither service
      // bound the status is left as is but the menus still update.
      if (receiver.episode.audioService != null) {
         if (receiver.episode.audioService.isPlaying()) {
            receiver.episode.setStatus(CacheState.PLAYING);
         }
         else if (receiver.episode.audioService.isPaused()) {
            receiver.episode.setStatus(CacheState.PAUSED);
         }
         else if (receiver.episode.audioCacheService != null) {
            receiver.episode.setStatus(receiver.episode.audioCacheService.loadItem(receiver.episode.getCurrentFile()));
         }
      }
      else if (receiver.episode.audioCacheService != null) {
         receiver.episode.setStatus(receiver.episode.audioCacheService.loadItem(receiver.episode.getCurrentFile()));
      }
      receiver.episode.updateMenuItems();
   }
}
