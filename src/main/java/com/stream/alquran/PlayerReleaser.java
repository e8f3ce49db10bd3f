/*
 * Releases one MediaPlayer when run, then drops the reference, so running it again does nothing.
 */
package com.stream.alquran;

import android.media.MediaPlayer;

final class PlayerReleaser implements Runnable {

    @Override
    public final void run() {
        if(player != null) {
            player.release();
            player = null;
        }
    }

    private MediaPlayer player;

    PlayerReleaser(MediaPlayer mp) {
        player = mp;
    }
}
