/*
 * Copies AudioService's position into Podcast12535's seek bar and current-time label on each run.
 * It does nothing without a bound service or a seek bar, and it keeps itself scheduled while
 * playback continues.
 */
package com.stream.alquran;

final class Podcast12535ProgressUpdater implements Runnable {
    Podcast12535ProgressUpdater(Podcast12535 podcast) {
        this.podcast = podcast;
    }

    /**
     * Reposts itself every second only while playing, so the loop ends on its own once playback
     * pauses or stops.
     */
    public final void run() {
        if (podcast.audioService != null) {
            int position;
            if (podcast.seekBar != null) {
                // The position is read fresh on each run; the same value drives both the bar and
                // the label.
                position = podcast.audioService.getPosition();

                // A position of -1 means none is available, and the time text then reads "0:00".
                if (position != -1) {
                    podcast.seekBar.setProgress(position);
                    podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                }
                else {
                    podcast.seekBar.setProgress(position);
                    podcast.timeCurrentView.setText("0:00");
                }

                if (podcast.audioService.isPlaying()) {
                    // The repost uses podcast.progressUpdater rather than this, so the loop
                    // repeats whatever runnable that field holds.
                    podcast.seekBar.postDelayed(podcast.progressUpdater, 1000L);
                }
            }
        }
    }

    private final Podcast12535 podcast;
}
