/*
 * Scrolls the given ScrollView to the podcast's saved trackInfoScrollY with x fixed at 0; as a
 * Runnable it can be run later.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class PodcastScrollRunnable2 implements Runnable {
   final Podcast12533 podcast;
   final ScrollView view;

   PodcastScrollRunnable2(Podcast12533 podcast, ScrollView view) {
      this.podcast = podcast;
      this.view = view;
   }

   @Override
   public final void run() {
      this.view.scrollTo(0, this.podcast.trackInfoScrollY);
   }
}
