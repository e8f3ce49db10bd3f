/*
 * Failure path for the Podcast12527 screen: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, changing no other state.
 */
package com.stream.alquran;

import android.widget.Toast;

final class NullItemRunnable implements Runnable {
   final Podcast12527 podcast;

   NullItemRunnable(Podcast12527 client) {
      this.podcast = client;
   }

   public final void run() {
      this.podcast.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is dismissed.
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
