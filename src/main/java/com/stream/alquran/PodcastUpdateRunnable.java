/*
 * Mirrors Podcast12533's playback position into its seekBar and timeCurrentText, then reposts the
 * screen's updateRunnable field after 1000 ms while the service plays. A missing service or bar
 * ends the loop.
 */
package com.stream.alquran;

/**
 * Updates the seek bar and time text from the audio service, reposting every second while playing.
 */
final class PodcastUpdateRunnable implements Runnable {
   final Podcast12533 podcast;

   PodcastUpdateRunnable(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      // A null service, or a null bar below, means no update and no repost.
      if(this.podcast.audioService != null) {
         if(this.podcast.seekBar != null) {
            int position = this.podcast.audioService.getPosition();
            // A position of -1 from getPosition is shown as 0:00 text.
            if(position != -1) {
               this.podcast.seekBar.setProgress(position);
               // timeCurrentText is not null-checked, so it must exist whenever seekBar does.
               this.podcast.timeCurrentText.setText(TimeFormatter.formatMillis(position));
            } else {
               // -1 is passed to the bar unchanged, and the text falls back to 0:00.
               this.podcast.seekBar.setProgress(position);
               this.podcast.timeCurrentText.setText("0:00");
            }

            // The updater reposts only while playing; when paused the loop ends here.
            if(this.podcast.audioService.isPlaying()) {
               // The field is reposted, not this instance.
               this.podcast.seekBar.postDelayed(this.podcast.updateRunnable, 1000L);
            }
         }
      }
   }
}
