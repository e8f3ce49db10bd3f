/*
 * Holds a single SentinelB, built during this class's static initialisation.
 */
package com.stream.alquran;

final class SentinelHolderB {
    @SuppressWarnings("unused")
    public static final SentinelB INSTANCE = new SentinelB((byte) 0);
}
