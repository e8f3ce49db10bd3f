/*
 * Clears Podcast12531's showingTrackInfo flag when the dialog is cancelled, so the info is no
 * longer marked as showing.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelFlagListener2 implements DialogInterface.OnCancelListener {
   final Podcast12531 podcast;

   CancelFlagListener2(Podcast12531 podcast){
      this.podcast = podcast;
   }

   public final void onCancel(DialogInterface dialog) {
      podcast.showingTrackInfo = false;
   }
}
