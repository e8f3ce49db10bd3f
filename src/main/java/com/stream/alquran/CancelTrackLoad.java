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
      this.podcast.trackTask.cancel(true);
      Podcast12536.resetTrackInfo(this.podcast);
      Podcast12536.clearTrackInfo(this.podcast);
      this.podcast.removeDialog(3);
    }
  }
}
