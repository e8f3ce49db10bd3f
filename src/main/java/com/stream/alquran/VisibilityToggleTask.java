/*
 * Flips currentTimeView between visible and invisible on each run, using playbackStarted as the
 * toggle: true shows the view and the flag then becomes false. Nothing happens while the view is
 * null.
 */
package com.stream.alquran;

import android.view.View;

final class VisibilityToggleTask implements Runnable {
    final Podcast12525 podcast;

    VisibilityToggleTask(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.currentTimeView != null) {
            if (podcast.playbackStarted) {
                podcast.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                podcast.currentTimeView.setVisibility(View.INVISIBLE);
            }
            podcast.playbackStarted = !podcast.playbackStarted;
        }
    }
}
