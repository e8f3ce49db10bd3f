/*
 * A repeating tick that moves the episode's seek bar and time text to the player position,
 * reposting itself every second while the player plays.
 */
package com.stream.alquran;

final class EpisodeProgressUpdater3 implements Runnable {
    final Podcast12525_Episode episode;

    EpisodeProgressUpdater3(Podcast12525_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        // The tick does nothing and ends once the seek bar or service is gone, or the player is
        // neither playing nor paused.
        if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean isCurrentTrack;
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
                isCurrentTrack = true;
            } else {
                isCurrentTrack = false;
            }
            if (isCurrentTrack) {
                int position = episode.audioService.getPosition();
                // Positions of zero or below, for example -1, show as 0 and "0:00".
                if (position > 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTimeText("0:00");
                }
            }
            // While paused, the view is updated once but the tick is not reposted, so it stops
            // until something starts it again.
            if (episode.audioService.isPlaying()) {
                episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
            }
        }
    }
}
