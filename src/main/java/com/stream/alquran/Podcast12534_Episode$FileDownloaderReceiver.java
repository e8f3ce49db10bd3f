/*
 * Turns file-downloader broadcasts about the current track into status text, progress-bar and menu
 * updates. Each handled action first checks that FROM_URI is non-empty and equals the episode's
 * current URI. PROGRESS shows byte counts and fills the bar, while CANCELLED and ERROR hide it.
 * DOWNLOADED is in the filter that onStart registers, but it has no branch here, so it changes
 * nothing.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for broadcasts from the file downloader and updates the view as needed.
 */
public class Podcast12534_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast12534_Episode episode;

    public Podcast12534_Episode$FileDownloaderReceiver(Podcast12534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                long progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);
                // A total of 0, which is also the default when the extra is missing, means the
                // size is unknown. In that case only the downloaded byte count is shown and the
                // bar is left as it is.
                if (totalBytes > 0L) {
                    this.episode.setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through toProgressUnits before reaching the int-based
                    // ProgressBar. setDownloadProgress hides the bar once progress reaches the
                    // maximum.
                    Podcast12534_Episode.setDownloadProgress(this.episode, TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                } else {
                    this.episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                // This runs on every progress tick; updateDownloadMenuItems invalidates the
                // options menu only when a visibility actually changes.
                this.episode.updateDownloadMenuItems();
            }
        } else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                Podcast12534_Episode.displayStatus(this.episode, CacheState.CANCELLED);
                Podcast12534_Episode.hideDownloadProgress(this.episode);
                this.episode.updateDownloadMenuItems();
            }
        } else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // Non-empty error text is shown formatted; otherwise the generic ERROR label is
                // displayed.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    Podcast12534_Episode.displayStatus(this.episode, CacheState.ERROR);
                }
                // The bar is hidden in both error cases so a stale partial progress doesn't stay
                // on screen.
                Podcast12534_Episode.hideDownloadProgress(this.episode);
                this.episode.updateDownloadMenuItems();
            }
        }
        return;
    }
}
