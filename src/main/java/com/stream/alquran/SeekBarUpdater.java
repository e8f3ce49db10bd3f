/*
 * Keeps the episode screen's seek bar and time label in step with the audio service and reposts
 * itself once a second while playing.
 */
package com.stream.alquran;

final class SeekBarUpdater implements Runnable {
   final Podcast12527_Episode episode;

   SeekBarUpdater(Podcast12527_Episode client) {
      this.episode = client;
   }

   public final void run() {
      // Runs only while the service is playing or paused, so an idle service leaves the bar where
      // it is.
      if(this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
         boolean playlistActive = this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist());
         boolean track = playlistActive && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
         // Progress is written only for this screen's own track; when the service is on another
         // playlist or track, only the repost check runs.
         if(track) {
            int time = this.episode.audioService.getPosition();
            // A position of zero or below is shown as 0:00.
            if(time > 0) {
               this.episode.seekBar.setProgress(time);
               this.episode.setCurrentTime(TimeFormatter.formatMillis(time));
            } else {
               this.episode.seekBar.setProgress(0);
               this.episode.setCurrentTime("0:00");
            }
         }

         // When paused, one update is made and the loop stops; it must be posted again to resume.
         if(this.episode.audioService.isPlaying()) {
            this.episode.seekBar.postDelayed(this.episode.seekUpdater, 1000L);
         }
      }

   }
}
