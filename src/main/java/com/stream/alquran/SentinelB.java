/*
 * Stateless empty class; the byte constructor just calls the private one.
 */
package com.stream.alquran;

public final class SentinelB {
    private SentinelB() { }

    SentinelB(byte unused) {
        this();
    }
}
