package com.stream.alquran;

final class ProgressUpdater implements Runnable {
    ProgressUpdater(Podcast12535 podcast) {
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
                position = podcast.audioService.getPosition();

                // A position of -1 means none is available, and the time text then reads "0:00".
                if (position != -1) {
                    podcast.seekBar.setProgress(position);
                    podcast.setTimeText(Podcast12535.formatTime(position));
                }
                else {
                    podcast.seekBar.setProgress(position);
                    podcast.setTimeText("0:00");
                }

                if (podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.updateRunnable, 1000L);
                }
            }
            else {
                // Without a seek bar, the whole player UI is refreshed instead.
                podcast.refreshPlayerUi();
            }
        }
    }

    private final Podcast12535 podcast;
}
