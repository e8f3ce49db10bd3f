package com.stream.alquran;

import android.view.View;

// ============================================================================
// Helper Tasks & Listeners
// ============================================================================

/**
 * Toggles the visibility of the current time text to create a blink effect.
 */
class BlinkTask2 implements Runnable {

    final Podcast12528 podcast;

    BlinkTask2(Podcast12528 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        // Each run flips visibility and the dirty flag once, so two runs make one full blink. A
        // null view leaves the flag unchanged.
        if (podcast.currentTimeText != null) {
            if (podcast.dirty) {
                podcast.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                podcast.currentTimeText.setVisibility(View.INVISIBLE);
            }
            podcast.dirty = !podcast.dirty;
        }
    }
}
