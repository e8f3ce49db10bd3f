/*
 * Turns file-download broadcasts into status text, the download progress bar and menu state on the
 * episode. Each handled action carries a FROM_URI extra that must be non-empty and match the
 * episode's current URI. DOWNLOADED is in the filter the episode registers, but no branch here
 * matches it, so it has no effect.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12518_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast12518_Episode episode;

    public Podcast12518_Episode$FileDownloaderReceiver(Podcast12518_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
        	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");            	
        	if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
            	long bytesSoFar = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
            	long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);

            	// A total of 0 means the size is unknown: only the bytes-so-far text is shown and
            	// the bar is left as it is. With a known total, both counts are converted by
            	// toProgressUnits, and setDownloadProgress hides the bar once progress reaches
            	// max.
            	if (totalBytes > 0) {
            		episode.setStatusMessage(TimeFormatter.formatByteProgress(context, bytesSoFar, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            		
            		episode.setDownloadProgress(TimeFormatter.toProgressUnits(bytesSoFar), TimeFormatter.toProgressUnits(totalBytes));
            	} else {
            		episode.setStatusMessage(TimeFormatter.formatBytes(context, bytesSoFar, context.getString(R.string.downloading_x_bytesize)));
            	}
                
                // Runs on every progress event, but updateMenuItems invalidates the menu only when
                // a visibility actually changed.
                episode.updateMenuItems();
            }
        } else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.setStatusText(CacheState.CANCELLED);
                
                // Hide progress bar
        		episode.hideDownloadProgress();
        		
        		episode.updateMenuItems();
            }
        } else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
        	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
            	String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
            	// A non-empty error text is wrapped in the error_message string; otherwise the
            	// generic ERROR label is shown. Both error and cancel hide the progress bar.
            	if (errorMessage != null && errorMessage.length() > 0) {
            		episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
            	} else {
            		episode.setStatusText(CacheState.ERROR);
            	}            	
            	
            	// Hide progress bar
        		episode.hideDownloadProgress();

        		episode.updateMenuItems();
            }
        }
    }
}
