package com.stream.alquran;

final class StatusResetTask implements Runnable {
   final Podcast12527_Episode.AudioCacheServiceReceiver receiver;

   StatusResetTask(Podcast12527_Episode.AudioCacheServiceReceiver receiver) {
      this.receiver = receiver;
   }

   public final void run() {
      // Live playback state takes precedence. The stored cache state is used only when the service
      // is unbound or neither playing nor paused. Menu items refresh in every case.
      if(this.receiver.episode.audioService != null) {
         if(this.receiver.episode.audioService.isPlaying()) {
            Podcast12527_Episode.access$3200(this.receiver.episode, CacheState.PLAYING);
         } else if(this.receiver.episode.audioService.isPaused()) {
            Podcast12527_Episode.access$3200(this.receiver.episode, CacheState.PAUSED);
         } else if(this.receiver.episode.audioCache != null) {
            Podcast12527_Episode.access$3200(this.receiver.episode, this.receiver.episode.audioCache.loadItem(this.receiver.episode.getCurrentUri()));
         }
      } else if(this.receiver.episode.audioCache != null) {
         Podcast12527_Episode.access$3200(this.receiver.episode, this.receiver.episode.audioCache.loadItem(this.receiver.episode.getCurrentUri()));
      }

      this.receiver.episode.updateMenuItems();
   }
}
