/*
 * Periodic runnable that moves the episode's seek bar and time label to the audio service's
 * position, reposting itself every second while the service plays.
 */
package com.stream.alquran;

final class EpisodeProgressUpdater6 implements Runnable {
   final Podcast12532_Episode episode;

   EpisodeProgressUpdater6(Podcast12532_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void run() {
      // The task runs only with a seek bar and a service that is playing or paused; otherwise it
      // ends without rescheduling.
      if(this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
         boolean isShownTrack = this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
         // The seek bar moves only when the service is on the same playlist and on the displayed
         // track.
         if(isShownTrack) {
            int position = this.episode.audioService.getPosition();
            // A position of zero or below is shown as 0 and "0:00".
            if(position > 0) {
               this.episode.seekBar.setProgress(position);
               this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
               this.episode.seekBar.setProgress(0);
               this.episode.setCurrentTime("0:00");
            }
         }

         // Reposting only while playing means a paused track gets one update, and then the loop
         // stops until the runnable is posted again.
         if(this.episode.audioService.isPlaying()) {
            this.episode.seekBar.postDelayed(this.episode.progressUpdater, 1000L);
         }
      }
   }
}
