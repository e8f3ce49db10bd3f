/*
 * Handles seek bar changes on the Podcast12514_Episode screen. A user drag seeks the playback
 * service only when it is on this screen's track, but it also updates the time label and, with the
 * cache bound, stores the position under the current URI.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener2
    implements android.widget.SeekBar.OnSeekBarChangeListener {

    EpisodeSeekBarListener2(Podcast12514_Episode podcast12514_episode) {
        super();
        episode = podcast12514_episode;
    }

    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
        // Programmatic changes, such as setProgress from the progress ticker, and changes made
        // while the playback service is unbound are ignored, so nothing is stored then.
        if (fromUser && episode.audioService != null) {
            boolean playsThisTrack;
            if (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack)
                playsThisTrack = true;
            else
                playsThisTrack = false;
            if (playsThisTrack)
                episode.audioService.seekTo(i);
            episode.setCurrentTime(TimeFormatter.formatMillis(i));
            if (episode.audioCache != null) {
                // The millisecond position is saved as the int for the current URI, even when the
                // service plays some other track.
                episode.audioCache.putInt(episode.getCurrentUri(), i);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Podcast12514_Episode episode;
}
