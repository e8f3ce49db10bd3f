package com.stream.alquran;

import android.view.View;

final class PodcastLoadingIndicator implements Runnable {
   final Podcast12527 podcast;

   PodcastLoadingIndicator(Podcast12527 client) {
      this.podcast = client;
   }

   // Makes the time label blink by toggling its visibility on each run.
   public final void run() {
      // While the label is null nothing happens, and the phase flag is not flipped.
      if(this.podcast.timeCurrentView != null) {
         if(this.podcast.resumeRequested) {
            this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            // INVISIBLE keeps the label's space so the layout does not shift while it blinks.
            this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         boolean nextVisible;
         if(this.podcast.resumeRequested) {
            nextVisible = false;
         } else {
            nextVisible = true;
         }

         this.podcast.resumeRequested = nextVisible;
      }

   }
}
