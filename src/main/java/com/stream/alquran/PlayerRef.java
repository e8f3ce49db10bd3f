/*
 * Holds one MediaPlayerWrapper, fixed at construction.
 */
package com.stream.alquran;

public final class PlayerRef {

    final MediaPlayerWrapper player;

    public PlayerRef(MediaPlayerWrapper plyr) {
        player = plyr;
    }
}
