/*
 * Holds the Podcast12513 screen and changes nothing while its timeCurrentView is null.
 */
package com.stream.alquran;

/**
 * Blink step for the Podcast12513 time label: toggles it between visible and invisible on each run.
 */
final class CacheHelperCallback implements Runnable {

    CacheHelperCallback(Podcast12513 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.timeCurrentView != null) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE, so a true flag shows the label on this
            // run before the flag is inverted.
            podcast.timeCurrentView.setVisibility(podcast.timeCurrentShown ? 0 : 4);
            podcast.timeCurrentShown = !podcast.timeCurrentShown;
        }
    }

    final Podcast12513 podcast;
}
