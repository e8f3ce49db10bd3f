/*
 * Enum with a single constant and no fields or behaviour.
 */
package com.stream.alquran;

/**
 * Order of a built playlist: MANUAL keeps the tracks in the order they were given.
 */
public enum ExpandMode {
    MANUAL
}
