package com.stream.alquran;

/**
 * Keeps the Podcast12513_Episode seek bar and time label in step with playback. Each run updates
 * them only when the service plays this screen's playlist at currentTrackIndex. It reposts the
 * runnable held in episode.progressUpdater one second later only while playing, so a pause ends
 * the loop after one last update.
 */
final class EpisodeProgressUpdater implements Runnable {

    EpisodeProgressUpdater(Podcast12513_Episode podcast12513_episode) {
        super();
        episode = podcast12513_episode;
    }

    public final void run() {
        // Runs only while the service is playing or paused; in any other state the loop stops
        // here.
        if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean playingThisTrack;
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrackIndex)
                playingThisTrack = true;
            else
                playingThisTrack = false;
            if (playingThisTrack) {
                int i = episode.audioService.getPosition();
                // A zero or negative position resets the bar to 0 and the label to 0:00 instead of
                // being formatted.
                if (i > 0) {
                    episode.seekBar.setProgress(i);
                    episode.setCurrentTime(TimeFormatter.formatMillis(i));
                } else
                {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }
            if (episode.audioService.isPlaying())
                episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
        }
    }

    final Podcast12513_Episode episode;
}
