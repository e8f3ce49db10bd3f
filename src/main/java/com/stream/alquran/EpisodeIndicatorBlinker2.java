package com.stream.alquran;

import android.view.View;

/**
 * Each run flips the visibility once, so repeated posts make the time text blink.
 */
final class EpisodeIndicatorBlinker2 implements Runnable {
   final Podcast12533_Episode episode;

   EpisodeIndicatorBlinker2(Podcast12533_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void run() {
      if(this.episode.currentTimeText != null) {
         // toggles the view between visible and invisible
         if(this.episode.pendingFlag) {
            // INVISIBLE keeps the layout space, so nothing shifts.
            this.episode.currentTimeText.setVisibility(View.VISIBLE);
         } else {
            this.episode.currentTimeText.setVisibility(View.INVISIBLE);
         }

         this.episode.pendingFlag = !this.episode.pendingFlag;
      }
   }
}
