/*
 * Unlike the fallback tasks, this one opens no track info dialog and leaves the screen's pending
 * fields and flag untouched.
 */
package com.stream.alquran;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast (duration 1).
 */
final class TrackInfoErrorRunnable6
  implements Runnable
{
  final Podcast12536 podcast;

  TrackInfoErrorRunnable6(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
