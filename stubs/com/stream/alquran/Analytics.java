package com.stream.alquran;

/**
 * Stand-in for the analytics service; analytics are not part of this build, so nothing is
 * recorded or sent.
 */
final class Analytics {

    private static final Analytics instance = new Analytics();

    private Analytics() {
    }

    static Analytics getInstance() {
        return instance;
    }
}
