/*
 * Counterpart of ClearFlagOnCancel. The which argument is ignored, so any dialog button resets
 * Podcast12536.showingTrackInfo to false.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Clears the flag when the track info dialog's button is pressed.
 */
final class ClearFlagOnClick
  implements DialogInterface.OnClickListener
{
  final Podcast12536 podcast;

  ClearFlagOnClick(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.podcast.showingTrackInfo = false;
  }
}
