/*
 * Moves the episode seek bar and time label to the playback service's position, then reposts
 * episode.progressUpdater every 1000 ms while the service plays, so the loop ends once playback
 * pauses or stops.
 */
package com.stream.alquran;

/**
 * Updates the seek bar.
 */
final class EpisodeProgressRunnable3 implements Runnable {

    /**
     * Instance of the parent activity.
     */
    final Podcast12522_Episode episode;

    /**
     * Initializes parent activity.
     */
    EpisodeProgressRunnable3(Podcast12522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        // A stopped service, or a null seek bar or service, ends the loop with no update and no
        // repost.
        if (episode.seekBar != null && episode.audioService != null &&
        (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean samePlaylist = (episode.playlist != null &&
                    episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));
            boolean sameItem = (samePlaylist &&
                    episode.audioService.getTrackIndex() == episode.trackIndex);

            // If the service plays another track, the bar is left as is but the repost still
            // happens.
            if (sameItem) {
                // Get current position.
                int position = episode.audioService.getPosition();
                // A position of 0 or below, e.g. -1, resets the bar and shows 0:00.
                if (position > 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }

            // Replay runnable.
            if (episode.audioService.isPlaying()) {
                // Wait 1000 ms before next progress update.
                episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
            }
        }
    } // run method end

}
