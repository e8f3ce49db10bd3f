/*
 * Cancel handler for the track-info loading dialog that stops the pending lookup.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastCancelTaskListener implements DialogInterface.OnCancelListener {
   final Podcast12533 podcast;

   PodcastCancelTaskListener(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // It acts only while a task is pending: the task is cancelled with interruption allowed, the
      // item is cleared and dialog 3 is removed.
      if(this.podcast.trackInfoTask != null) {
         this.podcast.trackInfoTask.cancel(true);
         this.podcast.trackInfoTask = null;
         this.podcast.trackInfoItem = null;
         this.podcast.removeDialog(3);
      }
   }
}
