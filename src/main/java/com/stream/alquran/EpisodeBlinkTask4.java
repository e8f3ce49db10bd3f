/*
 * Each run flips the episode's current-time text between visible and invisible, using the
 * episode's cacheBound field as the phase flag. A null text view leaves the flag unchanged.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Toggles visibility of current time text to create a blink/spinner effect.
 */
class EpisodeBlinkTask4 implements Runnable {

    final Podcast12528_Episode episode;

    EpisodeBlinkTask4(Podcast12528_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void run() {
        if (episode.currentTimeText != null) {
            if (episode.cacheBound) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }
            episode.cacheBound = !episode.cacheBound;
        }
    }
}
