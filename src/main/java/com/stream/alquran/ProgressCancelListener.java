/*
 * Cancel handler for Podcast12527's track info loading dialog; it stops and forgets the running
 * trackInfoTask.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 cancels the task, clears the task and item references, and removes the
 * dialog.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
   final Podcast12527 podcast;

   ProgressCancelListener(Podcast12527 client) {
      this.podcast = client;
   }

   public final void onCancel(DialogInterface dialog) {
      // Does nothing when no task exists. cancel(true) may interrupt the task's thread before this
      // cleanup runs.
      if(this.podcast.trackInfoTask != null) {
         this.podcast.trackInfoTask.cancel(true);
         this.podcast.trackInfoTask = null;
         this.podcast.trackInfoItem = null;
         // removeDialog drops the managed dialog, so a later showDialog(3) builds it again.
         this.podcast.removeDialog(3);
      }

   }
}
