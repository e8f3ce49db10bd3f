/*
 * Shows the file downloader's progress for the episode page's current track as status text and a
 * progress bar, and hides the bar when the download is cancelled or fails. Each handled action
 * checks that FROM_URI is non-empty and equals activity.getCurrentUri(), then ends by calling
 * updateDownloadControls so the menu follows the new cache state. The progress bar reference lives
 * in activity.downloadProgress and is shared with AudioCacheServiceReceiver; whichever receiver
 * needs it first looks it up.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Receiver for messages that announce the progress of file downloads.
 */
public class Podcast12514_Episode$FileDownloaderReceiver
extends BroadcastReceiver
{        
    /**
     * Activity whose status text, progress bar and menu items these handlers update.
     */
    final Podcast12514_Episode activity;

    public Podcast12514_Episode$FileDownloaderReceiver(Podcast12514_Episode activityIn)
    {
        super();
        activity = activityIn;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Actions that match no branch, including the DOWNLOADED action that onStart also
        // registers for this receiver, change nothing.
        String action = intent.getAction();
        if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            // Only the progress of the current track's file is shown.
            String fileUri = 
                intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                if (fileUri.equals(activity.getCurrentUri()))
                {
                    // Both byte counts default to 0 when the extras are missing.
                    long progress = 
                        intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
                    long total = 
                        intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
                    // A positive total means the size is known, so the text shows received and
                    // total bytes and the bar is sized; a total of 0 or less shows only the bytes
                    // received and leaves the bar as it is.
                    if (total > 0)
                    {
                        String progressText = TimeFormatter.formatByteProgress(context,
                                                         progress,
                                                         total,
                                                         context.getString(R.string.downloading_x_of_y_bytesize));
                        activity.setStatusText(progressText);
                        
                        // Byte counts are longs while ProgressBar takes ints, so both go through
                        // the same TimeFormatter.toProgressUnits conversion before use.
                        int iProgress = TimeFormatter.toProgressUnits(progress);
                        int iTotal = TimeFormatter.toProgressUnits(total);
                        
                        if (activity.downloadProgress == null)
                        {
                            activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                        }
                        if (activity.downloadProgress != null)
                        {
                            activity.downloadProgress.setMax(iTotal);
                            activity.downloadProgress.setProgress(iProgress);
                            // The bar stays visible until progress reaches the total and hides on
                            // the update where both unit counts are equal.
                            activity.downloadProgress.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String progressText = TimeFormatter.formatBytes(context,
                                                         progress, 
                                                         context.getString(R.string.downloading_x_bytesize));
                        activity.setStatusText(progressText);
                    }
                    
		    activity.updateDownloadControls();
                }
            }
        }
        else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fileUri = 
                intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                if (fileUri.equals(activity.getCurrentUri()))
                {
		    // Cancelled: the CANCELLED label is shown and the bar hidden.
		    activity.showState(CacheState.CANCELLED);
                    if (activity.downloadProgress == null)
                    {
                        activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                    }
                    if (activity.downloadProgress != null)
                    {
                        activity.downloadProgress.setVisibility(View.GONE);
                    }
		    activity.updateDownloadControls();
                }
            }
        }
        else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fileUri = 
                intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                if (fileUri.equals(activity.getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                    // A non-empty message goes through the error_message format string; otherwise
                    // the generic ERROR label is shown.
                    if ((errorMessage != null) && 
                            (errorMessage.length() > 0))
                    {
                        activity.setStatusText(context.getString(R.string.error_message,
                                        errorMessage));
                    }
                    else
                    {
                        activity.showState(CacheState.ERROR);
                    }

                    // The bar is hidden after a failure just as after a cancel.
                    if (activity.downloadProgress == null)
                    {
                        activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                    }
                    if (activity.downloadProgress != null)
                    {
                        activity.downloadProgress.setVisibility(View.GONE);
                    }

		    activity.updateDownloadControls();
                }
            }
        }
    }
}
