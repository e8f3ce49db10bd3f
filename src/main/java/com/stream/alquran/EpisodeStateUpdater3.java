/*
 * Refreshes the episode's status display and menu items. Live playing or paused flags from the
 * audio service take priority, and the cache's stored item for the current URI is used otherwise.
 */
package com.stream.alquran;

final class EpisodeStateUpdater3 implements Runnable {
   final Podcast12532_Episode$AudioCacheServiceReceiver receiver;

   EpisodeStateUpdater3(Podcast12532_Episode$AudioCacheServiceReceiver receiver) {
      this.receiver = receiver;
   }

   @Override
   public final void run() {
      // The checks run in order: playing, then paused, then the cached item. With neither service
      // nor cache the status is left unchanged, but the menu items are still updated.
      if(this.receiver.episode.audioService != null) {
         if(this.receiver.episode.audioService.isPlaying()) {
            this.receiver.episode.showStatus(CacheState.PLAYING);
         } else if(this.receiver.episode.audioService.isPaused()) {
            this.receiver.episode.showStatus(CacheState.PAUSED);
         } else if(this.receiver.episode.audioCache != null) {
            this.receiver.episode.showStatus(this.receiver.episode.audioCache.loadItem(this.receiver.episode.getCurrentUri()));
         }
      } else if(this.receiver.episode.audioCache != null) {
         this.receiver.episode.showStatus(this.receiver.episode.audioCache.loadItem(this.receiver.episode.getCurrentUri()));
      }

      this.receiver.episode.updateMenuItems();
   }
}
