/*
 * Three repeat states, declared in the same order as the button's cycle.
 */
package com.stream.alquran;

/**
 * The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS. Stored by name.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
