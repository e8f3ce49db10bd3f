/*
 * Toggles the episode's current-time text between visible and invisible, flipping cacheReady as
 * the phase flag on every run, so repeated runs make the text blink. Nothing happens while the
 * text view is null.
 */
package com.stream.alquran;

import android.view.View;

final class CursorBlinkRunnable implements Runnable {
   final Podcast12530_Episode episode;

   CursorBlinkRunnable(Podcast12530_Episode episode){
      this.episode=episode;
   }

   public final void run() {
      if (episode.currentTimeText != null) {
         if (episode.cacheReady) {
            episode.currentTimeText.setVisibility(View.VISIBLE);
         }
         else {
            episode.currentTimeText.setVisibility(View.INVISIBLE);
         }
         episode.cacheReady = !episode.cacheReady;
      }
   }
}
