/*
 * Holds no logic: each constant is a plain label, grouped by the step it belongs to, with that
 * step's in-progress state first in each group.
 */
package com.stream.alquran;

/**
 * State of a playlist manager, persisted and broadcast by name. LOAD goes LOADING to FRESH,
 * STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; EXPAND goes EXPANDING to EXPANDED,
 * ERROR_EXPANDING or CANCELLED_EXPANDING; SAVE goes SAVING to SAVED or ERROR_SAVING. UNKNOWN
 * stands before anything is stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
