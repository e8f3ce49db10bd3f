/*
 * Holds only the one constant; no other reason for a move is defined.
 */
package com.stream.alquran;

/**
 * Why the playlist moves to another track: MANUAL is a user's next/previous.
 */
public enum AdvanceMode {
    MANUAL
}
