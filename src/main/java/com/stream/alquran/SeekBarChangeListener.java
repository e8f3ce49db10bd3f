/*
 * Seek bar listener for Podcast12521_Episode. A user drag seeks AudioService only while it plays
 * this episode's playlist and track, and always updates the time label and the cached resume
 * position for the episode's URI.
 */
package com.stream.alquran;

import android.widget.SeekBar;

/**
 * A drag on the Podcast12521 episode's seek bar seeks the service when it is on this track, and
 * always shows and stores the position for the track's URI.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast12521_Episode episode;

    SeekBarChangeListener(Podcast12521_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Calls to setProgress from code, such as PositionUpdater2's, arrive with fromUser false,
        // so they never seek or store. With no service, a drag does nothing.
        if (fromUser && episode.audioService != null) {
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())
                    && episode.audioService.getTrackIndex() == episode.trackIndex)
                episode.audioService.seekTo(progress);
            episode.setTimeCurrent(TimeFormatter.formatMillis(progress));
            if (episode.cacheService != null)
                episode.cacheService.putInt(episode.getCurrentUri(), progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
