/*
 * Handles user drags on the episode seek bar. It seeks the audio service when the service is on
 * this track, updates the time text, and stores the position in the cache under the current uri.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener6 implements SeekBar.OnSeekBarChangeListener {
	final Podcast12520_Episode episode;

	EpisodeSeekBarListener6(final Podcast12520_Episode episode) {
            this.episode = episode;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Changes made in code, such as the periodic progress update, arrive with fromUser
            // false and are ignored, so they never seek or overwrite the saved position.
            if (fromUser && this.episode.audioService != null) {
                boolean onSamePlaylist = episode.playlist != null
                && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist());
                boolean onSameTrack = onSamePlaylist
                && this.episode.audioService.getTrackIndex() == this.episode.trackIndex;

                if (onSameTrack) {
                    this.episode.audioService.seekTo(progress);
                }

                // Text and saved position are updated even when the service is on another track.
                this.episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));

                if (this.episode.audioCache != null) {
                    this.episode.audioCache.putInt(this.episode.getCurrentUri(), progress);
                }
            }
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {}
}
