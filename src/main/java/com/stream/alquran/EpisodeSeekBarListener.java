/*
 * Reacts only to user-driven seek bar changes while the audio service is bound. It seeks the
 * service when the service is playing this screen's playlist and track, updates the time label,
 * and stores the position in the audio cache.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Podcast12537_Episode 				episode;
    
    EpisodeSeekBarListener(Podcast12537_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && episode.audioService != null) {
            boolean samePlaylist = episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
            boolean samePlayingIndex = samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex;
            
            // Seeking is skipped for another track, but the time label and the cached offset for
            // this screen's URI still change.
            if (samePlayingIndex)
                episode.audioService.seekTo(progress);
            
            episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            
            if (episode.audioCache != null)
                episode.audioCache.putInt(episode.getCurrentUri(), progress);
        }
    }
}
