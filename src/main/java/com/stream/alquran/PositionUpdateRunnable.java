/*
 * Copies Podcast12536's service position into progressBar and timeCurrentView once per run. The
 * next run is scheduled through the screen's positionUpdater field, so the loop lives only as long
 * as playback and both views.
 */
package com.stream.alquran;

/**
 * Mirrors the service position into the seek bar and status text, and reposts itself every second
 * only while playback runs.
 */
final class PositionUpdateRunnable
  implements Runnable
{
  final Podcast12536 podcast;

  PositionUpdateRunnable(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    // Without the service or the bar, nothing updates and the loop stops.
    if (this.podcast.audioService != null)
    {
      if (this.podcast.progressBar != null)
      {
        int position = this.podcast.audioService.getPosition();
        // -1 means the service has no position; the status shows "0:00" rather than formatting it.
        if (position != -1)
        {
          this.podcast.progressBar.setProgress(position);
          // timeCurrentView is not null-checked, so it must exist whenever progressBar does.
          this.podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
        }
        else
        {
          // The bar gets -1 as is, while the text shows the fixed 0:00.
          this.podcast.progressBar.setProgress(position);
          this.podcast.timeCurrentView.setText("0:00");
        }
        // keep refreshing once a second while playback runs
        if (this.podcast.audioService.isPlaying())
          this.podcast.progressBar.postDelayed(this.podcast.positionUpdater, 1000L);
      }
    }
  }
}
