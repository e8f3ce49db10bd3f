/*
 * Blinks Podcast12533's timeCurrentText. Each run sets the view VISIBLE when shouldSetPlaylist is
 * true and INVISIBLE otherwise, then inverts the flag, so two runs make one blink.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Each run flips currentTimeText's visibility. timeVisible holds the state to apply next time, so
 * repeated posts blink.
 */
final class PodcastTimerCallback implements Runnable {
   final Podcast12533 podcast;

   PodcastTimerCallback(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      // With a null view the flag is not flipped, so the phase resumes unchanged.
      if(this.podcast.timeCurrentText != null) {
         // toggles the view between visible and invisible
         if(this.podcast.shouldSetPlaylist) {
            this.podcast.timeCurrentText.setVisibility(View.VISIBLE);
         } else {
            this.podcast.timeCurrentText.setVisibility(View.INVISIBLE);
         }

         // Example: a true flag shows the view now, and the next run hides it.
         this.podcast.shouldSetPlaylist = !this.podcast.shouldSetPlaylist;
      }
   }
}
