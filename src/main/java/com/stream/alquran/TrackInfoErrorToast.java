/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.stream.alquran;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
   final Podcast12530 podcast;

   TrackInfoErrorToast(Podcast12530 podcast){
      this.podcast=podcast;
   }

   public final void run()
   {
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
