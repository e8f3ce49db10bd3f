/*
 * Receives progress, cancel and error broadcasts from the file downloader and shows them on the
 * episode screen. It acts only when FROM_URI is non-empty and equal to the shown track's URI.
 * Progress updates the status text and the download progress bar, while cancel and error hide the
 * bar. Every handled case ends with refreshMenuItems, so the download, cancel and delete entries
 * follow the new state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12535_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor; the handlers read and write its views and call its refresh
     * methods.
     */
    final Podcast12535_Episode episode;

    public Podcast12535_Episode$FileDownloaderReceiver(Podcast12535_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
        	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
        	// The length check keeps an empty extra from matching the "" that getCurrentUri
        	// returns when no track is shown.
        	if (uri != null && uri.length() > 0) {
	        	String currentUri = episode.getCurrentUri();
	            if (uri.equals(currentUri)) {
	            	long progress = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);
	            	long size = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);
	            	
	            	// A positive TOTAL_BYTES gives "x of y" text and a determinate bar; an unknown
	            	// size (0 or missing) shows only the byte count and leaves the bar as it was.
	            	if (size > 0) {
	            		final String statusText = TimeFormatter.formatByteProgress(context, progress, size,
	            				context.getString(R.string.downloading_x_of_y_bytesize));
	            		episode.setStatusMessage(statusText);

	            		// Both values go through the same toProgressUnits conversion, so the bar's
	            		// max and progress stay comparable.
	            		final int statusProgress = TimeFormatter.toProgressUnits(progress);
	            		final int statusSize = TimeFormatter.toProgressUnits(size);
		            	if (episode.downloadProgress == null) {
		                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		            	}
	                    if (episode.downloadProgress != null) {
	                    	episode.downloadProgress.setMax(statusSize);
	                    	episode.downloadProgress.setProgress(statusProgress);
	                        // The bar hides itself once progress reaches the max, for example on
	                        // the last update, when progress equals size.
	                        episode.downloadProgress.setVisibility(statusProgress < statusSize ? View.VISIBLE : View.GONE);
	                    }
	            	}
	            	else {
	            		final String statusText = TimeFormatter.formatBytes(context, progress,
	            				context.getString(R.string.downloading_x_bytesize));
	            		episode.setStatusMessage(statusText);
	            	}
	            	
	            	// Refreshed on every progress tick because the cancel entry depends on the
	            	// cache reporting DOWNLOADING.
	            	episode.refreshMenuItems();
	            }
        	}
        } else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
        	if (uri != null && uri.length() > 0) {
	        	String currentUri = episode.getCurrentUri();
	            if (uri.equals(currentUri)) {
					// Cancel shows the CANCELLED label and hides the bar, so a stopped transfer no
					// longer looks active.
					episode.showCacheState(CacheState.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.refreshMenuItems();
	            }
            }
        } else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
        	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
        	if (uri != null && uri.length() > 0) {
	        	String currentUri = episode.getCurrentUri();
	            if (uri.equals(currentUri)) {
	                final String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
	                // A non-empty ERROR_MESSAGE is shown through the error_message format;
	                // otherwise the generic ERROR label is used.
	                if (errorMessage != null && errorMessage.length() > 0) {
	                    episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
	                }
	                else {
	                    episode.showCacheState(CacheState.ERROR);
	                }

	                // Looked up lazily as in the other branches; the bar is hidden after an error
	                // whichever message was shown.
	                if (episode.downloadProgress == null) {
	                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	            	}
	                if (episode.downloadProgress != null) {
	                    episode.downloadProgress.setVisibility(View.GONE);
	                }

	                episode.refreshMenuItems();
	            }
        	}
        }
    }
}
