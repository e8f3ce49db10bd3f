/*
 * Scrolls the given ScrollView to the podcast screen's trackInfoScrollY as it stands when the
 * runnable runs, with the horizontal offset kept at zero.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
   final Podcast12527 podcast;
   final ScrollView scrollView;

   ScrollRunnable(Podcast12527 client, ScrollView layout) {
      this.podcast = client;
      this.scrollView = layout;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
   }
}
