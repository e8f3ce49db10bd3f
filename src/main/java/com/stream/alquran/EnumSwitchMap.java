/*
 * Maps PlaylistStatus and RepeatMode constants, by ordinal, to case numbers 1 to 3, and every
 * constant not listed maps to 0. Each assignment sits in its own try, so a constant missing from
 * the enum at run time (NoSuchFieldError) leaves only that slot at 0 and does not stop class
 * loading.
 */
package com.stream.alquran;

// Ordinal lookup tables for switches over PlaylistStatus and RepeatMode.
final class EnumSwitchMap {

    /**
     * Sized from values() so every ordinal has a slot: ERROR_SAVING is 1, ERROR_LOADING 2 and
     * ERROR_EXPANDING 3.
     */
    static final int $SwitchMap$com$stream$alquran$PlaylistStatus[] = new int[PlaylistStatus.values().length];
    /**
     * Filled in the static block: OFF is 1, ONE_TRACK 2 and ALL_TRACKS 3.
     */
    static final int $SwitchMap$com$stream$alquran$RepeatMode[];

    static  {
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror1) { }
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror2) { }
        $SwitchMap$com$stream$alquran$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror3) { }
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror4) { }
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror5) { }
    }
}
