package com.stream.alquran;

import android.view.View;

final class LoadingIndicatorListener implements Runnable {
   final Podcast12527_Episode episode;

   LoadingIndicatorListener(Podcast12527_Episode client) {
      this.episode = client;
   }

   // Makes the time label blink by toggling its visibility on each run.
   public final void run() {
      // mediaPlaying here is only the blink phase: it flips on every run, regardless of playback.
      if(this.episode.timeCurrent != null) {
         if(this.episode.mediaPlaying) {
            this.episode.timeCurrent.setVisibility(View.VISIBLE);
         } else {
            // INVISIBLE keeps the label's space so the layout does not shift.
            this.episode.timeCurrent.setVisibility(View.INVISIBLE);
         }

         boolean nextState;
         if(this.episode.mediaPlaying) {
            nextState = false;
         } else {
            nextState = true;
         }

         this.episode.mediaPlaying = nextState;
      }

   }
}
