/*
 * Turns file-downloader broadcasts into progress and status feedback on one episode screen. Each
 * handled action first requires FROM_URI to be non-empty and equal to the screen's current uri, so
 * downloads of other tracks are ignored. When the total size is known, progress appears as an "x
 * of y" text plus a bar. When the total is 0, only the byte count is shown. Cancel and error both
 * hide the bar and refresh the menu items.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12536_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * The screen this receiver updates, fixed at construction.
     */
    final Podcast12536_Episode episode;

    public Podcast12536_Episode$FileDownloaderReceiver(Podcast12536_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

            // The length check keeps an empty uri from matching the empty string getCurrentUri
            // returns when no track is shown.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                long bytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
                long maxBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
                
                // show it in the statusbar
                if (maxBytes > 0) {
                    // Reached only for a positive total. Both counts are converted by
                    // TimeFormatter.toProgressUnits before setDownloadProgress, which hides the
                    // bar once progress reaches max.
                    episode.showStatusText(com.stream.alquran.TimeFormatter.formatByteProgress(
                            context, bytes, maxBytes, 
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    
                    // set the progress 
                    Podcast12536_Episode.setDownloadProgress(episode,
                            com.stream.alquran.TimeFormatter.toProgressUnits(bytes),
                            com.stream.alquran.TimeFormatter.toProgressUnits(maxBytes));
                }
                else {
                    // A total of 0, the extra's default, means the size is unknown, so only the
                    // bytes received so far are shown and the bar is left as it was.
                    episode.showStatusText(com.stream.alquran.TimeFormatter.formatBytes(context, bytes, 
                        context.getString(R.string.downloading_x_bytesize)));
                }
                
                // Menu items are re-evaluated on every progress broadcast so the cancel item can
                // appear while the download runs.
                episode.updateMenuItems();
            }
        }
        else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                Podcast12536_Episode.displayStatus(episode, CacheState.CANCELLED);
                
                // The download stopped, so the bar must not stay on screen with its last value.
                Podcast12536_Episode.hideDownloadProgress(episode);

                episode.updateMenuItems();
            }
        }
        else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // A non-empty message is wrapped in error_message; otherwise the generic ERROR
                // label is shown.
                if (message != null && message.length() > 0) {
                    episode.showStatusText(context.getString(R.string.error_message, message));
                }
                else {
                    Podcast12536_Episode.displayStatus(episode, CacheState.ERROR);
                }

                Podcast12536_Episode.hideDownloadProgress(episode);

                episode.updateMenuItems();
            }
        }
    }
}
