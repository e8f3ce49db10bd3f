/*
 * Scrolls the given view to the saved vertical offset trackInfoScrollY, keeping the horizontal
 * offset at 0.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
   final Podcast12530 podcast;
   final ScrollView view;

   ScrollRestoreRunnable(Podcast12530 podcast, ScrollView view){
      this.podcast=podcast;
      this.view=view;
   }

   public final void run() {
      view.scrollTo(0, podcast.trackInfoScrollY);
   }
}
