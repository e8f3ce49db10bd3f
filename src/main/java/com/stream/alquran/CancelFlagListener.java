/*
 * Clears the podcast's trackInfoShowing flag when the dialog is cancelled, so the info is no
 * longer marked as showing.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {
   final Podcast12530 podcast;

   CancelFlagListener(Podcast12530 podcast){
      this.podcast=podcast;
   }

   public final void onCancel(DialogInterface dialog) {
      podcast.trackInfoShowing = false;
   }
}
