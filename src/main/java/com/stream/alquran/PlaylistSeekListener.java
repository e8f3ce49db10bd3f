package com.stream.alquran;

import android.widget.SeekBar;

/**
 * Handles a progress bar.
 */
final class PlaylistSeekListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523_Episode episode;

    /**
     * Keeps reference to the parent activity.
     */
    PlaylistSeekListener(Podcast12523_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags act; progress set by the updater arrives with fromUser false and must
        // not seek or save.
        if (fromUser && episode.audioService != null) {
            // Check if the service is playing the current item.
            boolean samePlaylist = (episode.playlist != null &&
                    episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));
            // Seeks only when the service is on this track; otherwise the position is just shown
            // and stored.
            boolean sameItem = (samePlaylist &&
                    episode.audioService.getTrackIndex() == episode.currentTrack);

            // If current media item is playing or is paused.
            if (sameItem) {
                episode.audioService.seekTo(progress);
            }

            // Update the progress time.
            episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));

            // The stored position is keyed by the current item's URI and restored when the cache
            // connects.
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
