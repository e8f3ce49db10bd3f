package com.stream.alquran;

final class EpisodeBlinker implements Runnable {

    EpisodeBlinker(Podcast12514_Episode podcast12514_episode) {
        super();
        episode = podcast12514_episode;
    }

    // Toggles the time label between visible and invisible on each run.
    public final void run() {
        if (episode.currentTimeText != null) {
            if (episode.reserved)
                episode.currentTimeText.setVisibility(0);
            else
                episode.currentTimeText.setVisibility(4);
            boolean flag;
            if (!episode.reserved)
                flag = true;
            else
                flag = false;
            // reserved serves here only as the blink phase; each run flips it, so visible and
            // hidden steps alternate.
            episode.reserved = flag;
        }
    }

    final Podcast12514_Episode episode;
}
