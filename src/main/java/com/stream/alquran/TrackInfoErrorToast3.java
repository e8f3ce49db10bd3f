/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.stream.alquran;

import android.widget.Toast;

final class TrackInfoErrorToast3 implements Runnable {
   final Podcast12533 podcast;

   TrackInfoErrorToast3(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
