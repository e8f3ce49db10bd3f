/*
 * Dialog button handler that clears the podcast's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastDismissListener implements DialogInterface.OnClickListener {
   final Podcast12533 podcast;

   PodcastDismissListener(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.podcast.showingTrackInfo = false;
   }
}
