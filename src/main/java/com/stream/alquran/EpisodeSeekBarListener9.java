/*
 * Handles user drags on the episode seek bar. The service seeks only when it is on the same
 * playlist and track, but the time text is always updated and the progress is stored in the cache
 * service under the current URI.
 */
package com.stream.alquran;

import android.widget.SeekBar;

/**
 * Responds to SeekBar interactions to adjust playback position.
 */
class EpisodeSeekBarListener9 implements SeekBar.OnSeekBarChangeListener {

    final Podcast12528_Episode episode;

    EpisodeSeekBarListener9(Podcast12528_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Calls to setProgress from code arrive with fromUser false and are ignored, so the
        // progress updater's own updates never seek or write to the cache.
        if (fromUser && episode.audioService != null) {
            boolean isSamePlaylist = false;
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) {
                isSamePlaylist = true;
            }
            // When the service is on another track, only the displayed time and the stored
            // position change.
            if (isSamePlaylist && episode.audioService.getTrackIndex() == episode.currentTrackIndex) {
                episode.audioService.seekTo(progress);
            }

            episode.setCurrentTime(TimeFormatter.formatMillis(progress));

            if (episode.cacheService != null) {
                episode.cacheService.putInt(episode.getCurrentUri(), progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
