/*
 * Seek bar listener for Podcast12513_Episode; only drags by the user act, and only while
 * audioService is set.
 */
package com.stream.alquran;

import android.widget.SeekBar;

/**
 * Seek bar listener of the Podcast12513 episode screen: a user drag seeks the service when it plays
 * this screen's track, shows the new time and stores it as the track's resume position.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    SeekListener(Podcast12513_Episode episode) {
        this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // fromUser is false for setProgress calls from code, so display updates never trigger a
        // seek.
        if (fromUser && episode.audioService != null) {
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())
                    && episode.audioService.getTrackIndex() == episode.currentTrackIndex) {
                // Seeking is skipped when the service is on another playlist or track, but the
                // label and cache are still updated.
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            if (episode.audioCache != null) {
                // The resume position is keyed by the file URL, with the progress in milliseconds.
                episode.audioCache.putInt(episode.getCurrentFileUrl(), progress);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Podcast12513_Episode episode;
}
