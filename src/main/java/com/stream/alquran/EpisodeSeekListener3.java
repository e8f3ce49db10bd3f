/*
 * Handles the user dragging the episode seek bar; changes made by code are ignored.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekListener3 implements SeekBar.OnSeekBarChangeListener {
   final Podcast12530_Episode episode;

   EpisodeSeekListener3(Podcast12530_Episode episode){
      this.episode=episode;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if ((fromUser) && (episode.audioService != null)) {
         // The service seeks only when it holds this playlist and is on the shown track; the time
         // label and the cached position for the current file are updated either way, so a track
         // not loaded in the service still keeps the dragged position.
         boolean isLoaded = (episode.playlist != null) && (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));
         boolean isPlaying = (isLoaded) && (episode.audioService.getTrackIndex() == episode.currentTrack);
         if (isPlaying)
            episode.audioService.seekTo(progress);
         episode.setCurrentTime(TimeFormatter.formatMillis(progress));
         if (episode.audioCacheService != null)
            episode.audioCacheService.putInt(episode.getCurrentFile(), progress);
      }
   }

   public final void onStartTrackingTouch(SeekBar seekBar) {

   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
