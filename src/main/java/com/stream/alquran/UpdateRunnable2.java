package com.stream.alquran;

/**
 * Mirrors the service position into the seek bar and status text, and reposts itself every second
 * only while playback runs.
 */
final class UpdateRunnable2
  implements Runnable
{
  final Podcast12536 podcast;

  UpdateRunnable2(Podcast12536 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    if (this.podcast.audioService != null)
    {
      if (this.podcast.seekBar != null)
      {
        int position = this.podcast.audioService.getPosition();
        // -1 means the service has no position; the status shows "0:00" rather than formatting it.
        if (position != -1)
        {
          this.podcast.seekBar.setProgress(position);
          this.podcast.showStatus(Podcast12536.formatTime(position));
        }
        else
        {
          this.podcast.seekBar.setProgress(position);
          this.podcast.showStatus("0:00");
        }
        // keep refreshing once a second while playback runs
        if (this.podcast.audioService.isPlaying())
          this.podcast.seekBar.postDelayed(this.podcast.updateRunnable, 1000L);
      }
      else
      {
        // Without a seek bar nothing is reposted, so the refresh loop ends here.
        Podcast12536.hideProgress();
      }
    }
  }
}
