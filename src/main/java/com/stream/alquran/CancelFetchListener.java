/*
 * When the dialog is cancelled, cancels the pending track-info task with interruption, drops it
 * and its item, and removes dialog 3; nothing happens if no task is pending.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelFetchListener implements DialogInterface.OnCancelListener {
   final Podcast12530 podcast;

   CancelFetchListener(Podcast12530 podcast){
      this.podcast=podcast;
   }

   public final void onCancel(DialogInterface dialog) {
      if (podcast.trackTask != null) {
         podcast.trackTask.cancel(true);
         podcast.trackTask = null;
         podcast.trackInfoItem = null;
         podcast.removeDialog(3);
      }
   }
}
