/*
 * Two play orders: tracks in list order, or shuffled.
 */
package com.stream.alquran;

public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
