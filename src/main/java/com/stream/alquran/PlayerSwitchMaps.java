/*
 * Tables that map the ordinals of PlaylistStatus and RepeatMode constants to case numbers 1 to 3,
 * which switch statements can branch on. Slots for constants not listed stay 0.
 */
package com.stream.alquran;

final class PlayerSwitchMaps {

    /**
     * Sized from values().length so that every ordinal has a slot. For example, the slot at
     * ERROR_LOADING's ordinal holds 2.
     */
    static final int[] $SwitchMap$com$stream$alquran$PlaylistStatus = new int[PlaylistStatus.values().length];

    static final int[] $SwitchMap$com$stream$alquran$RepeatMode;

    static {
        // Each assignment has its own catch, so a missing constant drops only its own entry and
        // the rest of the table is still filled.
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) {
        }
        $SwitchMap$com$stream$alquran$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignore) {
        }
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignore) {
        }
    }
}
