/*
 * Updates Podcast12536_Episode's seek bar and time label, but only while the service holds the
 * same playlist and the track index the episode shows. The next run goes through the episode's
 * progressUpdater field after PROGRESS_UPDATE_DELAY.
 */
package com.stream.alquran;

/**
 * Moves the seek bar and the time label while the service plays this playlist at the shown
 * track, and reposts itself every PROGRESS_UPDATE_DELAY ms while playing.
 */
final class PositionUpdater implements Runnable {
    final Podcast12536_Episode episode;

    PositionUpdater(Podcast12536_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        // If the service plays another playlist or track, nothing is updated or reposted, so the
        // loop ends.
        if (episode.seekBar != null && episode.audioService != null && episode.playlist != null
                && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())
                && episode.audioService.getTrackIndex() == episode.trackIndex) {
            int position = episode.audioService.getPosition();
            // Math.max turns -1 into 0. Since only positive values are formatted, both 0 and -1
            // show 0:00.
            episode.seekBar.setProgress(Math.max(position, 0));
            episode.setCurrentTime(position > 0 ? TimeFormatter.formatMillis(position) : "0:00");
            if (episode.audioService.isPlaying())
                episode.seekBar.postDelayed(episode.progressUpdater, Podcast12536_Episode.PROGRESS_UPDATE_DELAY);
        }
    }
}
