/*
 * Updates the Podcast12534 seek bar and current-time label from the audio service's position.
 * While playback continues it reposts podcast.scrollRunnable after one second, so one post keeps
 * the display ticking until playback stops.
 */
package com.stream.alquran;

final class ListScrollRunnable implements Runnable {

    final Podcast12534 podcast;

    ListScrollRunnable (Podcast12534 podcast) {
        this.podcast = podcast;

    }

    /**
     * With no seek bar, no tick is scheduled and refreshPlaybackState runs instead.
     */
    public final void run() {

        // With no service it returns at once and posts no further tick.
        if (this.podcast.audioService == null) return;

        // following condition ensures updates only if seekBar view is available
        if (this.podcast.seekBar != null) {

            // -1 means no position is available.
            int position = this.podcast.audioService.getPosition();

            // -1 is passed to setProgress, which clamps it to the bar's minimum. The text shows
            // 0:00.
            if (position != -1) {
                this.podcast.seekBar.setProgress(position);
                this.podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));

            } else {
                this.podcast.seekBar.setProgress(position);
                this.podcast.timeCurrentView.setText("0:00");
            }

            // The next tick is scheduled only while playing.
            if (this.podcast.audioService.isPlaying())
                this.podcast.seekBar.postDelayed(this.podcast.scrollRunnable, 1000);

        }
    }
}
