package com.stream.alquran;

import android.widget.SeekBar;

/**
 * Handles a progress bar.
 */
final class EpisodeSeekListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12522_Episode episode;

    /**
     * Initializes parent activity.
     */
    EpisodeSeekListener(Podcast12522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags act; setProgress calls from the progress updater also arrive here with
        // fromUser false and must not seek or save.
        if (fromUser && episode.audioService != null) {
            // If the playback service's playlist is the current playlist and
            // the media playlist index is the current media item.
            boolean samePlaylist = (episode.playlist != null &&
                    episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));
            // Seeks only when the service is on this episode's track; otherwise the position is
            // just shown and stored for later.
            boolean sameItem = (samePlaylist &&
                    episode.audioService.getTrackIndex() == episode.trackIndex);

            if (sameItem) {
                // Seek to the current progress bar position.
                episode.audioService.seekTo(progress);
            }

            // Update track time indicator.
            episode.setCurrentTime(TimeFormatter.formatMillis(progress));

            // Save current progress.
            if (episode.audioCache != null) {
                // Save the current position for the current item.
                episode.audioCache.putInt(episode.getCurrentUri(), progress);
            }
        }
    } // onProgressChanged method end

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        // Required by interface.
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        // Required by interface.
    }

}
