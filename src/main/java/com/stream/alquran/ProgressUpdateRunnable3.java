package com.stream.alquran;

/**
 * Periodic tick for an episode screen. It reposts episode.progressUpdater every 1000 ms while the
 * service reports playing.
 */
final class ProgressUpdateRunnable3 implements Runnable {

    final Podcast12533_Episode episode;

    ProgressUpdateRunnable3 (Podcast12533_Episode episode) {
        this.episode = episode;
    }

    // following function updates the seek bar and the elapsed time of the shown track
    public final void run () {

        // Either reference may be null before binding or after teardown. The tick is skipped and
        // nothing is reposted, so the chain ends.
        if (this.episode.seekBar == null || this.episode.audioService == null) return;

        // following condition ensures updates only if audio is in play or in paused state
        if (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused()) {

            boolean matchingTrack = false;

            // The service position belongs to this screen only when the service plays this
            // playlist and its current track equals currentTrack.
            if (this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()))
                if (this.episode.audioService.getTrackIndex() == this.episode.currentTrack)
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

            // A paused service gets one last update but no repost, so the chain stops here.
            if (this.episode.audioService.isPlaying()) {
                this.episode.seekBar.postDelayed(episode.progressUpdater, 1000);
            }
        }
    }
}
