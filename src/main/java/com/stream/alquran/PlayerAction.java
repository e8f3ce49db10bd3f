/*
 * Each constant pairs a tracked flag with the set of PlayerState values in which the call is
 * allowed. isAllowedIn answers the check, and isTracked tells whether the call is kept as the last
 * action.
 */
package com.stream.alquran;

import java.util.EnumSet;

/**
 * MediaPlayer calls that MediaPlayerWrapper checks against its PlayerState, with the states in
 * which MediaPlayer accepts each call. RESET and RELEASE are accepted in any state.
 */
public enum PlayerAction {
    /**
     * NONE allows every state and is untracked, so checking it always passes for a non-null state.
     */
    NONE(false, EnumSet.allOf(PlayerState.class)),
    SET_DATA_SOURCE(true, EnumSet.of(PlayerState.IDLE)),
    SET_VOLUME(true, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.STOPPED, PlayerState.PREPARED,
            PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
    SET_LOOPING(true, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.STOPPED, PlayerState.PREPARED,
            PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
    /**
     * Seeking is refused in IDLE, INITIALIZED and STOPPED, where MediaPlayer has not been
     * prepared.
     */
    SEEK_TO(true, EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
            PlayerState.PLAYBACK_COMPLETED)),
    PAUSE(true, EnumSet.of(PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
    /**
     * Only the seven listed states pass; any other PlayerState constant fails the check.
     */
    IS_PLAYING(true, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.STARTED,
            PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETED)),
    GET_CURRENT_POSITION(true, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED,
            PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETED)),
    RESET(true, EnumSet.allOf(PlayerState.class)),
    RELEASE(true, EnumSet.allOf(PlayerState.class));

    private final boolean tracked;
    private final EnumSet<PlayerState> allowed;

    PlayerAction(boolean tracked, EnumSet<PlayerState> allowed) {
        this.tracked = tracked;
        this.allowed = allowed;
    }

    /** NONE is never recorded as the wrapper's last action. */
    public boolean isTracked() {
        return tracked;
    }

    public boolean isAllowedIn(PlayerState state) {
        // A null state is never allowed, even for NONE, RESET and RELEASE.
        return state != null && allowed.contains(state);
    }
}
