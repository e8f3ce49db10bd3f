/*
 * AsyncTask that takes its file paths as the execute arguments.
 */
package com.stream.alquran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports, on the main thread, whether every one
 * of them is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // Missing files count as deleted. One failure makes the result false, but the
            // remaining paths are still tried, and an empty path list yields true.
            if (file.exists() && !file.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null callback, the result is dropped.
        if (callback != null)
            callback.onDeleteResult(deleted);
    }
}
