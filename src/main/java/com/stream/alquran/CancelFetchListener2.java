/*
 * When the dialog is cancelled, cancels Podcast12531's current task with interruption, drops it
 * and the pending item, and removes dialog 3; nothing happens without a task.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelFetchListener2 implements DialogInterface.OnCancelListener {
   final Podcast12531 podcast;

   CancelFetchListener2(Podcast12531 podcast){
      this.podcast = podcast;
   }

   public final void onCancel(DialogInterface dialog) {
      if (podcast.currentTask != null) {
         podcast.currentTask.cancel(true);
         podcast.currentTask = null;
         podcast.trackInfoItem = null;
         podcast.removeDialog(3);
      }
   }
}
