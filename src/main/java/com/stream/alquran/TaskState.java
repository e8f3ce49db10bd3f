/*
 * Lifecycle values shared between a worker and the thread that may cancel it.
 */
package com.stream.alquran;

/**
 * State of a cancellable load or save. Another thread sets CANCELLED to stop the work.
 */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
