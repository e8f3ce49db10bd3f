/*
 * Cancel listener for a dialog on a Podcast12536 screen; it clears the screen's loading fields.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog interrupts trackTask and clears the track info. Nothing happens
 * when no task exists.
 */
final class CancelTrackLoad
  implements DialogInterface.OnCancelListener
{
  final Podcast12536 podcast;

  CancelTrackLoad(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    if (this.podcast.trackTask != null)
    {
      // cancel(true) allows the running thread to be interrupted. The field and pendingItem are
      // nulled so later code sees no load in progress.
      this.podcast.trackTask.cancel(true);
      this.podcast.trackTask = null;
      this.podcast.pendingItem = null;
      // removeDialog drops the managed dialog, so the next showDialog with this id builds it anew.
      this.podcast.removeDialog(3);
    }
  }
}
