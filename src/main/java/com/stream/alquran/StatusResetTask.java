/*
 * Sets the episode screen's status from the audio service, PLAYING or PAUSED, and otherwise from
 * the cache entry for the current URI, then refreshes the menu items.
 */
package com.stream.alquran;

final class StatusResetTask implements Runnable {
   final Podcast12527_Episode$AudioCacheServiceReceiver receiver;

   StatusResetTask(Podcast12527_Episode$AudioCacheServiceReceiver receiver) {
      this.receiver = receiver;
   }

   public final void run() {
      if(this.receiver.episode.audioService != null) {
         if(this.receiver.episode.audioService.isPlaying()) {
            this.receiver.episode.setStatus(CacheState.PLAYING);
         } else if(this.receiver.episode.audioService.isPaused()) {
            this.receiver.episode.setStatus(CacheState.PAUSED);
         } else if(this.receiver.episode.audioCache != null) {
            this.receiver.episode.setStatus(this.receiver.episode.audioCache.loadItem(this.receiver.episode.getCurrentUri()));
         }
      } else if(this.receiver.episode.audioCache != null) {
         this.receiver.episode.setStatus(this.receiver.episode.audioCache.loadItem(this.receiver.episode.getCurrentUri()));
      }

      this.receiver.episode.updateMenuItems();
   }
}
