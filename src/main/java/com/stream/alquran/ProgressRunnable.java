package com.stream.alquran;

/**
 * Updates the seek bar.
 */
final class ProgressRunnable implements Runnable {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Initializes parent activity.
     */
    ProgressRunnable(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * Reposts refreshRunnable every 1000 ms while playing; when paused it updates once and stops.
     */
    @Override
    public final void run() {
        if (podcast.audioService != null) {
            // Without a seek bar nothing is updated or reposted.
            if (podcast.seekBar == null) {
            } else {
                int position = podcast.audioService.getPosition();
                if (position != -1) {
                    // Get current position.
                    podcast.seekBar.setProgress(position);

                    // Set the current-time text.
                    if (podcast.currentTimeView != null) podcast.currentTimeView.setText(TimeFormatter.formatMillis(position));
                } else {
                    // A position of -1 passes through to the bar, which clamps it to its minimum;
                    // the text shows "0:00".
                    podcast.seekBar.setProgress(position);
                    // Set the current-time text.
                    if (podcast.currentTimeView != null) podcast.currentTimeView.setText("0:00");
                }

                // Replay runnable.
                if (podcast.audioService.isPlaying()) {
                    // Wait 1000 ms before next progress update.
                    podcast.seekBar.postDelayed(podcast.refreshRunnable, 1000L);
                }
            }
        }
    } // run method end

}
