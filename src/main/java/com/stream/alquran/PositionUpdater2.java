/*
 * Keeps Podcast12521_Episode's seek bar and time label in step with AudioService. The loop runs
 * while the service plays, updating the views only for the episode's own playlist and track.
 */
package com.stream.alquran;

/**
 * Shows the service's position while it plays or pauses this Podcast12521 episode, and reposts
 * itself every second while playing.
 */
final class PositionUpdater2 implements Runnable {
    final Podcast12521_Episode episode;

    PositionUpdater2(Podcast12521_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        AudioService service = episode.audioService;
        // A stopped service, or a missing bar or service, ends the loop before anything is drawn.
        if (episode.seekBar == null || service == null || !(service.isPlaying() || service.isPaused()))
            return;
        // On another track the views stay as they are, but the loop keeps running while playback
        // goes on.
        if (episode.playlist != null && episode.playlist.isSamePlaylist(service.getPlaylist())
                && service.getTrackIndex() == episode.trackIndex) {
            int position = service.getPosition();
            episode.seekBar.setProgress(Math.max(position, 0));
            episode.setTimeCurrent(position > 0 ? TimeFormatter.formatMillis(position) : "0:00");
        }
        // When paused, one update is drawn and the loop stops.
        if (service.isPlaying())
            episode.seekBar.postDelayed(episode.positionUpdater, 1000);
    }
}
