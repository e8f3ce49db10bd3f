package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastCancelListener implements DialogInterface.OnCancelListener {
   final Podcast12527 podcast;

   PodcastCancelListener(Podcast12527 client) {
      this.podcast = client;
   }

   public final void onCancel(DialogInterface dialog) {
      // Cancelling the dialog clears showingTrackInfo, just as its button does.
      this.podcast.showingTrackInfo = false;
   }
}
