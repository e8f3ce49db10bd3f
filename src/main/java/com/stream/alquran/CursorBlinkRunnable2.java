/*
 * Toggles Podcast12531's current-time view between visible and invisible, using restoreFlag as the
 * phase flag and inverting it on every run, so repeated runs make the view blink. Nothing happens
 * while the view is null.
 */
package com.stream.alquran;

import android.view.View;

final class CursorBlinkRunnable2 implements Runnable {
    final Podcast12531 podcast;

    CursorBlinkRunnable2(Podcast12531 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.timeCurrentView != null) {
            if (podcast.restoreFlag) {
                podcast.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                podcast.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            podcast.restoreFlag = (podcast.restoreFlag ? false : true);
        }
    }
}
