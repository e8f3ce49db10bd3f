/*
 * Dialog button listener that clears the podcast screen's showingTrackInfo flag, whichever button
 * was pressed.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastClickListener implements DialogInterface.OnClickListener {
   final Podcast12527 podcast;

   PodcastClickListener(Podcast12527 client) {
      this.podcast = client;
   }

   public final void onClick(DialogInterface dialog, int whichButton) {
      this.podcast.showingTrackInfo = false;
   }
}
