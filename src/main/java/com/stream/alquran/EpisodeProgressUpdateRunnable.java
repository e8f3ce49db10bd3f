package com.stream.alquran;

/**
 * Periodic tick for an episode screen. It reposts episode.progressUpdater every 1000 ms while the
 * service reports playing.
 */
final class EpisodeProgressUpdateRunnable implements Runnable {

    final Podcast12534_Episode episode;

    EpisodeProgressUpdateRunnable (Podcast12534_Episode episode) {
        this.episode = episode;
    }

    public final void run() {

        // Either reference may be null before binding or after teardown. The tick is skipped and
        // the chain ends.
        if (this.episode.seekBar == null || this.episode.audioService == null) return;

        // following condition ensures updates only if audio is in play or in paused state
        if (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused()) {

            boolean matchingTrack = false;

            // The position belongs here only when the service plays this playlist and its current
            // track equals trackIndex.
            if (this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()))
                if (this.episode.audioService.getTrackIndex() == this.episode.trackIndex)
                    matchingTrack = true;

            if (matchingTrack) {

                // fetch the position from Audio service
                int position = this.episode.audioService.getPosition();

                // following condition ensures that a non-positive position is shown as zero
                if (position > 0) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTimeText(TimeFormatter.formatMillis(position));

                } else {

                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTimeText("0:00");
                }
            }

            // A paused service gets one last update but no repost.
            if (this.episode.audioService.isPlaying())
                this.episode.seekBar.postDelayed(this.episode.progressUpdater, 1000);
        }
    }
}
