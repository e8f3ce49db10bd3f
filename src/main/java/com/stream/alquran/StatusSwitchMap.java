/*
 * Static tables that map the ordinals of PlaylistStatus and RepeatMode constants to case numbers 1
 * to 3 for switches over those enums; the static block fills them once when the class is
 * initialized.
 */
package com.stream.alquran;

    /** Ordinal lookup tables for switches over {@link PlaylistStatus} and {@link RepeatMode}. */
    final class StatusSwitchMap {

        /**
         * Sized by the enum's constant count, so every ordinal is a valid index; constants not
         * listed stay 0.
         */
        static final int[] playlistErrorMap = new int[PlaylistStatus.values().length];

        static final int[] repeatModeMap;

        /** Static initializer to create/populate the switch tables. */
        static {
            try {
                // Each entry catches NoSuchFieldError, so a constant missing from the enum at run
                // time leaves only its own slot at 0 and does not stop class initialization.
                playlistErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
            }

            catch (NoSuchFieldError nsfe) { }

            try {
                playlistErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
            }

            catch (NoSuchFieldError nsfe) { }

            try {
                playlistErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
            }

            catch (NoSuchFieldError nsfe) { }

            // Built only after the status table, with the same per-entry guard.
            repeatModeMap = new int[RepeatMode.values().length];

            try {
                repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
            }

            catch (NoSuchFieldError nsfe) { }

            try {
                repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
            }

            catch (NoSuchFieldError nsfe) { }

            try {
                repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
            }

            catch (NoSuchFieldError nsfe) { }
        }
    }
