/*
 * Runnable that scrolls Podcast12536's track info ScrollView to the offset saved on the screen.
 */
package com.stream.alquran;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset of the track info view; x is always 0.
 */
final class ScrollToPosition
  implements Runnable
{
  final Podcast12536 podcast;
  final ScrollView view;

  ScrollToPosition(Podcast12536 podcast, ScrollView view)
  {
    this.podcast = podcast;
    this.view = view;
  }

  @Override
  public final void run()
  {
    // The offset is read when the runnable runs, not when it is built.
    this.view.scrollTo(0, this.podcast.trackInfoScrollY);
  }
}
