/*
 * Builds two tables indexed by enum ordinal that give case numbers 1 to 3 for three PlaylistStatus
 * error constants and three RepeatMode constants; unlisted constants keep 0.
 */
package com.stream.alquran;

/**
 * Maps enumeration constants to switch case numbers.
 */
final class SwitchMaps {

    /**
     * Case numbers for {@link PlaylistStatus} constants.
     */
    static final int[] cacheErrorCases = new int[PlaylistStatus.values().length];

    /**
     * Case numbers for {@link RepeatMode} constants.
     */
    static final int[] repeatModeCases;

    static {
        // Each assignment has its own try, so a constant missing at run time throws
        // NoSuchFieldError, is skipped and leaves its slot 0 without stopping the rest.
        try {
            cacheErrorCases[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cacheErrorCases[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            cacheErrorCases[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        repeatModeCases = new int[RepeatMode.values().length];
        try {
            repeatModeCases[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeCases[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeCases[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
