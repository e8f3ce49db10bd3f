/*
 * Turns user drags on the episode's seek bar into a seek on the audio service, a time-label update
 * and a saved position in the cache service.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener10 implements SeekBar.OnSeekBarChangeListener {
   final Podcast12533_Episode episode;

   EpisodeSeekBarListener10(Podcast12533_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Changes with fromUser false, such as playback updates, are ignored, so they never trigger
      // seeks.
      if(fromUser && this.episode.audioService != null) {
         boolean isShownTrack = this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
         if(isShownTrack) {
            // The service seeks only when it is on the displayed track. Otherwise just the label
            // and the saved position change: dragging to 90000 on another track stores 90000 for
            // that track's URI.
            this.episode.audioService.seekTo(progress);
         }

         this.episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
         if(this.episode.audioCacheService != null) {
            this.episode.audioCacheService.putInt(this.episode.getCurrentUri(), progress);
         }
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {}

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {}
}
