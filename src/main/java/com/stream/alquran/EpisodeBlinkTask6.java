package com.stream.alquran;

import android.view.View;

/**
 * Each run flips the visibility once, so repeated posts make the time text blink.
 */
final class EpisodeBlinkTask6 implements Runnable {
   final Podcast12532_Episode episode;

   EpisodeBlinkTask6(Podcast12532_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void run() {
      if(this.episode.currentTimeText != null) {
         // toggles the view between visible and invisible
         if(this.episode.audioCacheConnected) {
            // INVISIBLE keeps the layout space, so nothing shifts.
            this.episode.currentTimeText.setVisibility(View.VISIBLE);
         } else {
            this.episode.currentTimeText.setVisibility(View.INVISIBLE);
         }

         this.episode.audioCacheConnected = !this.episode.audioCacheConnected;
      }
   }
}
