package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Clears the flag when the track info dialog's button is pressed.
 */
final class OkListener2
  implements DialogInterface.OnClickListener
{
  final Podcast12536 podcast;

  OkListener2(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.podcast.showingTrackInfo = false;
  }
}
