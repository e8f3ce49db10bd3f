/*
 * ActivityHooks passes DOWN for the banners of list screens.
 */
package com.stream.alquran;

/** How a banner added to a screen's layout slides away: down, up, or not at all. */
public enum AdContainer {
    DOWN,
    UP,
    NONE
}
