/*
 * Copies the playback position into the episode seek bar and time label, and reschedules itself
 * every second while playback continues.
 */
package com.stream.alquran;

final class ProgressUpdateRunnable2 implements Runnable {
   final Podcast12530_Episode episode;

   ProgressUpdateRunnable2(Podcast12530_Episode episode){
      this.episode=episode;
   }

   public final void run() {
      if ((episode.seekBar != null) && (episode.audioService != null) && ((episode.audioService.isPlaying()) || (episode.audioService.isPaused()))) {
         // The position is copied only when the service holds this playlist and is on the shown
         // track; a position of zero or less shows 0:00.
         boolean isPlaying = ((episode.playlist != null) && (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()))) && (episode.audioService.getTrackIndex() == episode.currentTrack);
         if (isPlaying) {
            int position = episode.audioService.getPosition();
            if (position > 0) {
               episode.seekBar.setProgress(position);
               episode.setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else {
               episode.seekBar.setProgress(0);
               episode.setCurrentTime("0:00");
            }
         }
         // Rescheduling stops once playback is paused, so one run refreshes a paused display and
         // then ends.
         if (episode.audioService.isPlaying())
            episode.seekBar.postDelayed(episode.progressRunnable, 1000L);
      }
   }
}
