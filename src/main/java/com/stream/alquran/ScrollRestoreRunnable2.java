/*
 * Scrolls the given view to Podcast12531's saved vertical offset trackInfoScrollY, keeping the
 * horizontal offset at 0.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollRestoreRunnable2 implements Runnable {
   final Podcast12531 podcast;
   final ScrollView view;

   ScrollRestoreRunnable2(Podcast12531 podcast, ScrollView view){
      this.podcast=podcast;
      this.view=view;
   }

   public final void run() {
      view.scrollTo(0, podcast.trackInfoScrollY);
   }
}
