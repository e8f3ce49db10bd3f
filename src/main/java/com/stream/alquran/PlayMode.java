/*
 * Two-value setting; PlayMode.valueOf on the stored name gives the constant back and throws for
 * any other string.
 */
package com.stream.alquran;

/**
 * How a remote file that is not in the cache is played (preference DEFAULT_PLAY_MODE, stored as
 * the constant's name): STREAM plays it from the network, DOWNLOAD caches it first and plays it
 * when the download is done.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
