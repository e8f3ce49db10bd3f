/*
 * Holds lookup tables that map enum ordinals to fixed case numbers, so switch statements over
 * PlaylistStatus and RepeatMode can work by ordinal. Each table is sized to its enum's constant
 * count; the three listed constants get 1, 2 and 3, and every other slot stays 0. A
 * NoSuchFieldError for a missing constant is swallowed so the rest of the table still fills.
 */
package com.stream.alquran;

final class SwitchMaps3 {
    static final int[] $SwitchMap$com$stream$alquran$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$stream$alquran$RepeatMode;

    static {
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$stream$alquran$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
