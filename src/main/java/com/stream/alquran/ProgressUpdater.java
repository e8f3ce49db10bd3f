/*
 * A repeating tick for the Podcast12524 episode screen that moves its seek bar and time text to
 * the player position, reposting positionUpdater every second while playing.
 */
package com.stream.alquran;

final class ProgressUpdater implements Runnable {
    final Podcast12524_Episode episode;

    ProgressUpdater(Podcast12524_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        // The tick stops without reposting when the seek bar or service is null, or the player is
        // neither playing nor paused.
        if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean isCurrentTrack;
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
                isCurrentTrack = true;
            } else {
                isCurrentTrack = false;
            }
            // Another playlist or track index leaves the display unchanged.
            if (isCurrentTrack) {
                int position = episode.audioService.getPosition();
                // Positions of 0 or below, for example -1, show 0 and "0:00".
                if (position > 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTimeText("0:00");
                }
            }
            if (episode.audioService.isPlaying()) {
                episode.seekBar.postDelayed(episode.positionUpdater, 1000L);
            }
        }
    }
}
