/*
 * Handles user drags on the episode seek bar. It seeks the audio service only when the service is
 * on this playlist and track, but it always updates the elapsed time text and, when a cache
 * service exists, stores the position for the current uri.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

    final Podcast12534_Episode episode;

    SeekBarListener2 (Podcast12534_Episode episode) {
        this.episode = episode;
    }

    public final void onProgressChanged (SeekBar bar, int progress, boolean fromUser) {

        // Programmatic changes such as setProgress from the progress updater are ignored, and
        // nothing is done without an audio service.
        if (!fromUser || this.episode.audioService == null) return;

        boolean matchingTrack = false;

        if (this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()))
            if (this.episode.audioService.getTrackIndex() == this.episode.trackIndex)
                matchingTrack = true;

        if (matchingTrack)
            this.episode.audioService.seekTo(progress);

        this.episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));

        if (this.episode.audioCacheService != null)
            this.episode.audioCacheService.putInt(this.episode.getCurrentUri(), progress);
    }

    /**
     * Touch start and stop need no handling, since each move is applied in onProgressChanged.
     */
    public final void onStartTrackingTouch (SeekBar bar) {}
    public final void onStopTrackingTouch (SeekBar bar) {}
}
