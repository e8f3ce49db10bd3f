/*
 * Dialog cancel handler that clears the podcast's showingTrackInfo flag, the same effect as
 * PodcastDismissListener's button.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastCancelListener3 implements DialogInterface.OnCancelListener {
   final Podcast12533 podcast;

   PodcastCancelListener3(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.podcast.showingTrackInfo = false;
   }
}
