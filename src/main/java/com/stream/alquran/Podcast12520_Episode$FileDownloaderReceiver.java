/*
 * Shows downloader progress for the track on screen. Each branch first checks that FROM_URI is
 * non-empty and equals the activity's current URI. PROGRESS writes a byte count, or "x of y" when
 * the total is known, and drives the download progress bar. CANCELLED and ERROR set the status and
 * hide the bar. All three refresh the download menu items. DOWNLOADED is in the filter onStart
 * registers but has no branch here.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12520_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    final Podcast12520_Episode activity;
    
    public Podcast12520_Episode$FileDownloaderReceiver(Podcast12520_Episode episodeactivity)
    {
        super();
        activity = episodeactivity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                // Both counts default to 0 when their extra is missing.
                long progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);
         		// A total of 0 means the size is unknown. Only the bytes so far are shown and the
         		// bar keeps its last state.
         		if (totalBytes > 0L)
                {
                    activity.setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both counts go through toProgressUnits before reaching the bar.
                    // showDownloadProgress hides the bar once progress reaches max.
                    Podcast12520_Episode.showDownloadProgress(activity, TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                } else
                {
                    activity.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                activity.updateDownloadMenuItems();
            }
        } else
        if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            // A cancelled download shows CANCELLED and hides the bar. Hiding it matters because
            // the bar stays visible while progress is below max.
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                Podcast12520_Episode.showCacheState(activity, CacheState.CANCELLED);
                Podcast12520_Episode.hideDownloadProgress(activity);
                activity.updateDownloadMenuItems();
            }
        } else
        if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                // A non-empty message replaces the status text; without one the generic ERROR
                // label is used.
                String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    activity.setStatusText(context.getString(R.string.error_message, new Object[] {
                        errorMessage
                    }));
                else
                    Podcast12520_Episode.showCacheState(activity, CacheState.ERROR);
                // The bar is hidden after the status is set, in both error cases.
                Podcast12520_Episode.hideDownloadProgress(activity);
                activity.updateDownloadMenuItems();
            }
        }
    }
}
