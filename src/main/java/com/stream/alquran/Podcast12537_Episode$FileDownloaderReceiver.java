/*
 * Receives the file downloader's progress, cancel and error broadcasts and shows them on the
 * episode screen. Each branch acts only when the FROM_URI extra equals the screen's current uri.
 * Progress updates the status text and the shared download bar, and the bar is hidden once
 * progress reaches the total. Cancel and error hide the bar and set the status. Every handled
 * event ends with updateMenuItems, so the download, cancel and delete entries follow the new
 * state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12537_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The screen whose status text, download bar and menu entries these broadcasts update.
	 */
	final Podcast12537_Episode activity;

	public Podcast12537_Episode$FileDownloaderReceiver(Podcast12537_Episode context) {
		super();
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
					// A total of 0, as when the extra is missing, is taken to mean the size is
					// unknown, so only the bytes so far are shown.
					long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
					
					if (totalBytes > 0) {
						activity.setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
				
						// Both counts go through the same conversion, so the bar's max and
						// progress share one scale.
						int progressKb = TimeFormatter.toProgressUnits(progressBytes);
						int totalKb = TimeFormatter.toProgressUnits(totalBytes);
				
						if (activity.downloadProgress == null) {
							activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
						}
						
						if (activity.downloadProgress != null) {
							activity.downloadProgress.setMax(totalKb);
							activity.downloadProgress.setProgress(progressKb);
							
							// The bar is visible only while progress is below the total; e.g. 500
							// of 500 hides it.
							activity.downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						activity.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					activity.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					// A cancelled download shows the CANCELLED label and removes the bar, so the
					// next download starts from a hidden bar.
					activity.updateStatusText(CacheState.CANCELLED);
					
					if (activity.downloadProgress == null) {
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
					}

					if (activity.downloadProgress != null) {
						activity.downloadProgress.setVisibility(View.GONE);
					}
					
					activity.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
					
					// A non-empty error message from the downloader is shown inside the
					// error_message string; a null or empty one gives the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						activity.setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						activity.updateStatusText(CacheState.ERROR);
					}
					
					if (activity.downloadProgress == null) {
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
					}
					
					if (activity.downloadProgress != null) {
						activity.downloadProgress.setVisibility(View.GONE);
					}
					
					activity.updateMenuItems();
				}
			}
		}
	}
}
