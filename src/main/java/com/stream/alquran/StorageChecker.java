/*
 * Static checks on Environment.getExternalStorageState that tell callers whether external storage
 * can take a download or only be read.
 */
package com.stream.alquran;

import android.os.Environment;

/** The state of the external storage that holds the downloaded episodes. */
public final class StorageChecker {

    private StorageChecker() {
    }

    /** True when the storage is mounted writable, so it can take a download. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the storage is mounted, writable or read-only, so cached files can be read. */
    public static boolean isMounted() {
        // The state is read once, so both comparisons test the same value even if the storage
        // changes between them.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
