/*
 * Moves the podcast screen's seek bar and time label to the player position, reposting itself
 * through uiUpdater every second while the player plays.
 */
package com.stream.alquran;

final class PlaylistProgressTask implements Runnable {
    final Podcast12525 podcast;

    PlaylistProgressTask(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.audioService != null) {
            if (podcast.seekBar != null) {
                int position = podcast.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the label shows "0:00"; any
                // other value, including 0, is formatted.
                if (position != -1) {
                    podcast.seekBar.setProgress(position);
                    if (podcast.currentTimeView != null) podcast.currentTimeView.setText(TimeFormatter.formatMillis(position));
                } else {
                    podcast.seekBar.setProgress(position);
                    if (podcast.currentTimeView != null) podcast.currentTimeView.setText("0:00");
                }
                if (podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.uiUpdater, 1000L);
                }
            }
        }
    }
}
