/*
 * Holds a single SentinelA, created when this class is initialised.
 */
package com.stream.alquran;

final class SentinelHolderA {
    @SuppressWarnings("unused")
    public static final SentinelA INSTANCE = new SentinelA((byte) 0);
}
