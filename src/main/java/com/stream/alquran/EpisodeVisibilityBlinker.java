package com.stream.alquran;

final class EpisodeVisibilityBlinker implements Runnable {

    EpisodeVisibilityBlinker(Podcast12513_Episode podcast12513_episode) {
        super();
        episode = podcast12513_episode;
    }

    // Toggles the time label between visible and invisible on each run.
    public final void run() {
        if (episode.timeCurrent != null) {
            if (episode.cacheBound)
                episode.timeCurrent.setVisibility(0);
            else
                episode.timeCurrent.setVisibility(4);
            boolean flag;
            if (!episode.cacheBound)
                flag = true;
            else
                flag = false;
            // cacheBound serves here only as the blink phase; each run flips it, so visible and
            // hidden steps alternate.
            episode.cacheBound = flag;
        }
    }

    final Podcast12513_Episode episode;
}
