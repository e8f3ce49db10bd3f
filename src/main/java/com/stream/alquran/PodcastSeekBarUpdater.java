/*
 * Copies the audio service's position onto the podcast screen's seek bar and time label, then
 * reposts the screen's activityRunnable one second later while playing.
 */
package com.stream.alquran;

final class PodcastSeekBarUpdater implements Runnable {
   final Podcast12527 podcast;

   PodcastSeekBarUpdater(Podcast12527 client) {
      this.podcast = client;
   }

   public final void run() {
      if(this.podcast.audioService != null) {
         if(this.podcast.seekBar != null) {
            int time = this.podcast.audioService.getPosition();
            // A position of -1 is still passed to the seek bar, but the label shows 0:00 instead
            // of a formatted time.
            if(time != -1) {
               this.podcast.seekBar.setProgress(time);
               this.podcast.timeCurrentView.setText(TimeFormatter.formatMillis(time));
            } else {
               this.podcast.seekBar.setProgress(time);
               this.podcast.timeCurrentView.setText("0:00");
            }

            if(this.podcast.audioService.isPlaying()) {
               // No repost is made once playback stops, so the updates end until something posts
               // the runnable again.
               this.podcast.seekBar.postDelayed(this.podcast.activityRunnable, 1000L);
            }
         } else {
         }
      }

   }
}
