/*
 * Copies the playback service's position into the episode's seek bar and time text. It acts only
 * while the service is playing or paused, and only when the service is on the episode's playlist
 * and track. It reposts itself every second while playing.
 */
package com.stream.alquran;

/**
 * Periodically updates the seek bar and time display with current playback position.
 */
class EpisodeProgressUpdater5 implements Runnable {

    final Podcast12528_Episode episode;

    EpisodeProgressUpdater5(Podcast12528_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void run() {
        if (episode.seekBar != null && episode.audioService != null) {
            if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                boolean isSamePlaylist = false;
                if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) {
                    isSamePlaylist = true;
                }
                if (isSamePlaylist && episode.audioService.getTrackIndex() == episode.currentTrackIndex) {
                    int currentPosition = episode.audioService.getPosition();
                    // Positions of zero or below are shown as 0 and "0:00", so a negative position
                    // never reaches the seek bar.
                    if (currentPosition > 0) {
                        episode.seekBar.setProgress(currentPosition);
                        episode.setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTime("0:00");
                    }
                }

                // Reposting depends only on playing. A paused service gets one update, and the
                // loop ends when playback stops, even while another track plays.
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.positionUpdater, 1000L);
                }
            }
        }
    }
}
