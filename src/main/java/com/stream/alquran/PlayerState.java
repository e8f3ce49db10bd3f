/*
 * Lifecycle states the wrapper tracks for its player, including the release steps.
 */
package com.stream.alquran;

public enum PlayerState {

    IDLE,
    ERROR,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    STOPPED,
    PLAYBACK_COMPLETED,
    PAUSED,
    RELEASING,
    RELEASED;

}
