/*
 * Builds two arrays once, at class load, that map PlaylistStatus and RepeatMode ordinals to case
 * numbers 1 to 3, so a switch can branch on a plain int. Any constant not listed keeps the default
 * 0, which matches no case.
 */
package com.stream.alquran;

    // Ordinal lookup tables for switches over PlaylistStatus and RepeatMode.
    final class EpisodeEnumSwitchMap {
        /**
         * Sized from values(), so every ordinal has a slot.
         */
        static final int[] LOAD_STATUS_MAP = new int[PlaylistStatus.values().length];
        static final int[] REPEAT_MODE_MAP;

        static {
            try {
                // Each assignment sits in its own try block. A constant missing at run time then
                // throws NoSuchFieldError only for that entry and leaves its slot 0, instead of
                // failing the whole static initializer.
                LOAD_STATUS_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                LOAD_STATUS_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                LOAD_STATUS_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            REPEAT_MODE_MAP = new int[RepeatMode.values().length];
            try {
                REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
        }
    }
