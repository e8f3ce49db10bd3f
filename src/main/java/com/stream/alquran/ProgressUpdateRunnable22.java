/*
 * Copies the playback position into Podcast12531's progress bar and time label, and re-posts
 * refreshRunnable after one second while the service is playing. A position of -1 is still passed
 * to the progress bar, but the label shows 0:00; nothing runs without a progress bar.
 */
package com.stream.alquran;

final class ProgressUpdateRunnable22 implements Runnable {
   final Podcast12531 podcast;

   ProgressUpdateRunnable22(Podcast12531 podcast){
      this.podcast=podcast;
   }

   public final void run() {
      if (podcast.audioService != null) {
         int ms;
         if (podcast.progressBar != null) {
            ms = podcast.audioService.getPosition();
            if (ms != -1) {
               podcast.progressBar.setProgress(ms);
               podcast.setCurrentTimeText(TimeFormatter.formatMillis(ms));
            } else {
               podcast.progressBar.setProgress(ms);
               podcast.setCurrentTimeText("0:00");
            }
            if (podcast.audioService.isPlaying()) {
               podcast.progressBar.postDelayed(podcast.refreshRunnable, 1000L);
            }
         }
         else {
         }
      }
   }
}
