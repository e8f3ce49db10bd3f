/*
 * Reflects FileDownloader broadcasts for the episode's current file on screen. Progress events
 * update the status message and the download progress bar that is shared with the cache receiver.
 * Cancel and error events set the status, hide the bar and refresh the menu. Events whose FROM_URI
 * is empty or differs from the episode's getCurrentUri() are ignored.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12529_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast12529_Episode episode;
	
	public Podcast12529_Episode$FileDownloaderReceiver(Podcast12529_Episode episode) {
		this.episode = episode;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// if the intent indicates a progress change has occurred...
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// get the progress and total bytes for the file
				long progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
				// A total of 0, which is also the default when the extra is missing, is treated as
				// an unknown size.
				long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
				
				// report the progress
				if (totalBytes > 0) {
					// With a known size the message uses the downloading_x_of_y_bytesize format
					// with both byte counts.
					episode.setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// set the progress units based on the progress and total bytes.
					int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
					// Both counts go through toProgressUnits before reaching the bar, so setMax
					// and setProgress receive the same units rather than raw bytes.
					int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
					
					// look up the download progress bar if needed
					if (episode.downloadProgress == null) {
						// The bar is looked up only the first time; the cache receiver reads the
						// same field when it hides the bar after the download finishes.
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					
					// if the download progress bar is available...
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalUnits);
						episode.downloadProgress.setProgress(progressUnits);
						// The bar hides itself once progress reaches the total: progressUnits 40
						// of totalUnits 100 keeps it visible, while 100 of 100 sets it to GONE.
						episode.downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
					}
				} else {
					// With an unknown size only the bytes received so far are shown, and the
					// progress bar is left as it was.
					episode.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				
				// ensure the menu reflects the active state
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// Cancellation shows the CANCELLED label and hides the bar so a stale partial
				// progress is not left on screen.
				episode.setStatusText(CacheState.CANCELLED);

				// look up the download progress bar if needed
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				
				// hide the progress bar
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// if the URI matches the URI in use...
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					// A non-empty ERROR_MESSAGE is shown through error_message; otherwise the
					// generic ERROR label is used, and the bar is hidden either way.
					episode.setStatusMessage(context.getString(R.string.error_message, message));
				} else {
					episode.setStatusText(CacheState.ERROR);
				}

				// look up the download progress bar if needed
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				
				// hide the progress bar
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				
				episode.updateMenuItems();
			}
		}
	}
	
} // Podcast12529_Episode$FileDownloaderReceiver
