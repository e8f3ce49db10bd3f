package com.stream.alquran;

/**
 * Each run flips currentTimeText's visibility. timeVisible holds the state to apply next time, so
 * repeated posts blink.
 */
final class PodcastBlinkTask3 implements Runnable {
   final Podcast12533 podcast;

   PodcastBlinkTask3(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      if(this.podcast.currentTimeText != null) {
         // toggles the view between visible and invisible
         if(this.podcast.timeVisible) {
            this.podcast.currentTimeText.setVisibility(0);
         } else {
            this.podcast.currentTimeText.setVisibility(4);
         }

         this.podcast.timeVisible = !this.podcast.timeVisible;
      }
   }
}
