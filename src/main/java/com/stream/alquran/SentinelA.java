/*
 * Empty stateless class; its package-visible constructor ignores the byte and delegates.
 */
package com.stream.alquran;

public final class SentinelA {
    private SentinelA() { }

    SentinelA(byte unused) {
        this();
    }
}
