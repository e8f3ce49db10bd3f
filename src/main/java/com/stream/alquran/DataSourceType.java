/*
 * Records which kind of source the player wrapper was last given.
 */
package com.stream.alquran;

public enum DataSourceType {
    NONE,
    FILE_DESCRIPTOR,
    PATH_OR_URL,
    CONTENT_URI
}
