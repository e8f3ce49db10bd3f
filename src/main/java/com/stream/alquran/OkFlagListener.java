/*
 * Clears trackInfoShowing when the dialog's button is clicked, matching what the cancel listener
 * does.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class OkFlagListener implements DialogInterface.OnClickListener {
   final Podcast12530 podcast;

   OkFlagListener(Podcast12530 podcast){
      this.podcast=podcast;
   }

   public final void onClick(DialogInterface dialog, int which) {
      podcast.trackInfoShowing = false;
   }
}
