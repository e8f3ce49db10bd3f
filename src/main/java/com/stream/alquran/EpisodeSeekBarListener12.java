/*
 * Handles user drags on the episode's seek bar. When the playback service is on this episode's
 * track, it seeks the service. It then shows the new time and saves the position in the audio
 * cache under the current URI.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener12
  implements SeekBar.OnSeekBarChangeListener
{
  final Podcast12536_Episode episode;

  EpisodeSeekBarListener12(Podcast12536_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Changes made by code are ignored, and without a bound playback service nothing happens, not
    // even the time label.
    if ((fromUser) && (this.episode.audioService != null))
    {
      // only seek the service when it is playing this episode's track
      if ((this.episode.playlist != null) && (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()))
          && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex))
        this.episode.audioService.seekTo(progress);
      // The label and cache are updated even when the service is on another track, so this track's
      // saved position changes without affecting playback.
      this.episode.setCurrentTime(TimeFormatter.formatMillis(progress));
      if (this.episode.audioCache != null)
        this.episode.audioCache.putInt(this.episode.getCurrentUri(), progress);
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
