/*
 * Seek bar listener for the episode screen that reacts only to user drags. It seeks the service
 * when this screen's track is the one loaded, updates the time label and stores the position in
 * the cache under the current URI.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class SeekBarChangeListener2 implements SeekBar.OnSeekBarChangeListener {
   final Podcast12527_Episode episode;

   SeekBarChangeListener2(Podcast12527_Episode client) {
      this.episode = client;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean userInput) {
      // Calls to setProgress from code arrive with userInput false and are ignored, so the
      // periodic updates do not turn into seeks.
      if(userInput && this.episode.audioService != null) {
         boolean playlistActive = this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist());
         boolean track = playlistActive && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
         if(track) {
            this.episode.audioService.seekTo(progress);
         }

         // The label and the cached position are updated even when the track is not loaded in the
         // service, so the chosen point is still recorded.
         this.episode.setCurrentTime(TimeFormatter.formatMillis(progress));
         if(this.episode.audioCache != null) {
            this.episode.audioCache.putInt(this.episode.getCurrentUri(), progress);
         }
      }

   }

   public final void onStartTrackingTouch(SeekBar seekBar) {
      ;
   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
      ;
   }
}
