/*
 * Copies the playback service's position into the podcast's seek bar and time text. It reposts
 * refreshRunnable one second later while the service is playing, and a missing seek bar stops the
 * loop.
 */
package com.stream.alquran;

/**
 * Updates the seek bar and time display with current playback position.
 */
class ProgressUpdater3 implements Runnable {

    final Podcast12528 podcast;

    ProgressUpdater3(Podcast12528 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        if (podcast.audioService != null) {
            if (podcast.seekBar != null) {
                int position = podcast.audioService.getPosition();
                // A position of -1 shows "0:00", but the seek bar still receives -1.
                if (position != -1) {
                    podcast.seekBar.setProgress(position);
                    podcast.currentTimeText.setText(TimeFormatter.formatMillis(position));
                } else {
                    podcast.seekBar.setProgress(position);
                    podcast.currentTimeText.setText("0:00");
                }
                // Once playback stops or pauses, no repost happens and the loop ends until it is
                // started again.
                if (podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.refreshRunnable, 1000L);
                }
            } else {
            }
        }
    }
}
