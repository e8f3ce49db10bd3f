package com.stream.alquran;

import android.view.View;

    /**
     * Pauses playback for the current song.
     */
    final class EpisodeClickListener3 implements android.view.View.OnClickListener {

        final Podcast12529_Episode episode;
        
        EpisodeClickListener3(final Podcast12529_Episode episode) {
            this.episode = episode;
        }
        
        @Override
        public final void onClick(final View v) {
            // Delegates to pausePlayback; the clicked view is ignored.
            episode.pausePlayback();
        }
    }
