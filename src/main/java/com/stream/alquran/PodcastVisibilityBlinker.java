package com.stream.alquran;

final class PodcastVisibilityBlinker implements Runnable {

    PodcastVisibilityBlinker(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    // Toggles the time label between visible and invisible on each run.
    public final void run() {
        if (podcast.currentTimeView != null) {
            if (podcast.refreshOnResume)
                podcast.currentTimeView.setVisibility(0);
            else
                podcast.currentTimeView.setVisibility(4);
            boolean flag;
            if (!podcast.refreshOnResume)
                flag = true;
            else
                flag = false;
            // refreshOnResume serves here only as the blink phase; each run flips it, so visible
            // and hidden steps alternate.
            podcast.refreshOnResume = flag;
        }
    }

    final Podcast12514 podcast;
}
