/*
 * Result callback of DeleteFileTask; false means some existing file could not be deleted.
 */
package com.stream.alquran;

/**
 * Told on the main thread whether DeleteFileTask deleted its file.
 */
public interface DeleteCallback {
    void onDeleteResult(boolean deleted);
}
