/*
 * Click listener that starts playback on the episode screen in the mode held by the episode's
 * streamMode field.
 */
package com.stream.alquran;

import android.view.View;

    /**
     * Runs the episode action for the current stream mode.
     */
    final class EpisodeActionClickListener4 implements android.view.View.OnClickListener {

        final Podcast12529_Episode episode;
        
        EpisodeActionClickListener4(final Podcast12529_Episode episode) {
            this.episode = episode;
        }
        
        @Override
        public final void onClick(final View v) {
            // streamMode is read on each click, so a later mode change takes effect without a new
            // listener.
            episode.startPlaying(episode.streamMode);
        }
    }
