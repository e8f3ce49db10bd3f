package com.stream.alquran;

/**
 * Copies the playback position into the Podcast12514 progress bar and time label, and reposts
 * refreshRunnable one second later while the service is playing.
 */
final class PodcastProgressUpdater implements Runnable {

    PodcastProgressUpdater(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void run() {
        if (podcast.audioService != null) {
            // Without a progress bar nothing is updated and the loop is not rescheduled.
            if (podcast.progressBar != null) {
                int i = podcast.audioService.getPosition();
                // A position of -1 is still passed to the bar, but the label shows 0:00 instead of
                // a formatted time.
                if (i != -1) {
                    podcast.progressBar.setProgress(i);
                    podcast.currentTimeView.setText(TimeFormatter.formatMillis(i));
                } else
                {
                    podcast.progressBar.setProgress(i);
                    podcast.currentTimeView.setText("0:00");
                }
                if (podcast.audioService.isPlaying())
                    podcast.progressBar.postDelayed(podcast.refreshRunnable, 1000L);
            } else
            {
            }
        }
    }

    final Podcast12514 podcast;
}
