/*
 * Dialog cancel callback that writes back to the owning Podcast12527 screen and keeps nothing but
 * that reference.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class Podcast12527CancelListener implements DialogInterface.OnCancelListener {
   final Podcast12527 podcast;

   Podcast12527CancelListener(Podcast12527 client) {
      this.podcast = client;
   }

   public final void onCancel(DialogInterface dialog) {
      // Cancelling the dialog clears showingTrackInfo, just as its button does.
      this.podcast.showingTrackInfo = false;
   }
}
