package com.stream.alquran;

import android.widget.SeekBar;

    /**
     * Monitors the progress bar for seeks.
     */
    final class EpisodeSeekListener2 implements SeekBar.OnSeekBarChangeListener {

        final Podcast12529_Episode episode;
        
        /**
         * Instantiates a new seek bar listener.
         */
        EpisodeSeekListener2(final Podcast12529_Episode episode) {
            this.episode = episode;
        }
        
        /**
         * Seeks playback and stores the position when the user moves the seek bar.
         */
        @Override
        public final void onProgressChanged(final SeekBar seekBar, final int progress,
                final boolean fromUser) {
            
            // setProgress from the progress task also fires this callback, with fromUser false, so
            // only user drags seek or store.
            if (fromUser && (episode.audioService != null)) {
                boolean seekService = false;
                
                // The service is sought only when it is on this list and this track; otherwise
                // only the shown time and the stored position change.
                if (episode.playlist != null) {
                    seekService = episode.playlist.isSamePlaylist(episode.audioService
                        .getPlaylist()) && (episode.audioService.getTrackIndex() == episode.currentTrack);
                }
                
                if (seekService) {
                    episode.audioService.seekTo(progress);
                }
                
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                
                if (episode.audioCache != null) {
                    // The position is stored under the current URI, in the same units as the seek
                    // bar progress.
                    episode.audioCache.putInt(episode.getCurrentUri(), progress);
                }
            }
        }
        
        /** Not used in this class. */
        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {
            
        }
        
        /** Not used in this class. */
        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar) {
        }
    }
