/*
 * Together with ClearFlagOnClick, this makes both ways of closing the dialog reset
 * Podcast12536.showingTrackInfo.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Clears the flag when the track info dialog is dismissed with back.
 */
final class ClearFlagOnCancel
  implements DialogInterface.OnCancelListener
{
  final Podcast12536 podcast;

  ClearFlagOnCancel(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.podcast.showingTrackInfo = false;
  }
}
