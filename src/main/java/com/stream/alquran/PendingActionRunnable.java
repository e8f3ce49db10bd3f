/*
 * Tick for the Podcast12513 position display. It does nothing when the service or the seek bar is
 * missing, and a null time label skips only the text.
 */
package com.stream.alquran;

/**
 * Refreshes the Podcast12513 seek bar and time label, reposting itself every second while the
 * service plays.
 */
final class PendingActionRunnable implements Runnable {

    PendingActionRunnable(Podcast12513 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.audioService != null && podcast.seekBar != null) {
            int position = podcast.audioService.getPosition();
            podcast.seekBar.setProgress(position);
            if (podcast.timeCurrentView != null) {
                podcast.timeCurrentView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
            }
            if (podcast.audioService.isPlaying()) {
                // Reposts podcast.pendingAction, not this, so the loop continues with whatever
                // runnable that field holds.
                podcast.seekBar.postDelayed(podcast.pendingAction, 1000L);
            }
        }
    }

    final Podcast12513 podcast;
}
