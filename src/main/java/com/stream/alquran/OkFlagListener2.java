/*
 * Clears Podcast12531's showingTrackInfo when the dialog's button is clicked, matching what the
 * cancel listener does.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class OkFlagListener2 implements DialogInterface.OnClickListener {
   final Podcast12531 podcast;

   OkFlagListener2(Podcast12531 podcast){
      this.podcast = podcast;
   }

   public final void onClick(DialogInterface dialog, int which) {
      podcast.showingTrackInfo = false;
   }
}
