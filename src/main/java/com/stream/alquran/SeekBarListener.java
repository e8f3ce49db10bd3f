/*
 * Applies user drags on the episode seek bar: it seeks the player when the player is on this
 * track, updates the time text and stores the position in the cache entry for the current file.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast12525_Episode episode;

    SeekBarListener(Podcast12525_Episode episode) {
        this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Changes made by code through setProgress arrive with fromUser false and are ignored, so
        // the progress ticks don't turn into seeks.
        if (fromUser && episode.audioService != null) {
            boolean isCurrentTrack = false;
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex) {
                isCurrentTrack = true;
            }
            if (isCurrentTrack) {
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            if (episode.audioCache != null) {
                episode.audioCache.putInt(episode.getCurrentFileUri(), progress);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
