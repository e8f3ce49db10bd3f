package com.stream.alquran;

/**
 * Object that reports whether it is active.
 */
public interface Readiness {

    /**
     * Returns the object state, true if active.
     */
    boolean isActive();

}
