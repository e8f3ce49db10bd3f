/*
 * Shows file-downloader progress and results on the episode screen. Like the other receivers, it
 * acts only when the broadcast's FROM_URI equals the URI of the shown track. Progress broadcasts
 * update the status text and, when the total size is known, the progress bar. Cancellation and
 * errors set the status and hide the bar. Every handled case ends by refreshing the download menu
 * items.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12522_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	final Podcast12522_Episode episode;
	
	public Podcast12522_Episode$FileDownloaderReceiver(Podcast12522_Episode episode2) {
		episode = episode2;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			// Show download progress
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// Put out either progress of total or number of downloaded bytes so far
				int total = -1, percentageProgress = 0;
				long totalBytes = 0, progressBytes = 0;
				progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
				totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
				// A total of 0, from a missing extra or an unknown size, falls back to showing
				// only the bytes received so far, with no progress bar change.
				if (totalBytes > 0) {
					String progressPercent = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					episode.setStatusMessage(progressPercent);
					// Both byte counts go through the same conversion, so the bar's maximum and
					// its progress share one scale.
					percentageProgress = TimeFormatter.toProgressUnits(progressBytes);
					total = TimeFormatter.toProgressUnits(totalBytes);
					
					// Show the progressbar
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(total);
						episode.downloadProgress.setProgress(percentageProgress);
						// The bar stays visible while progress is below total and hides once they
						// are equal, which happens on the final update.
						episode.downloadProgress.setVisibility(percentageProgress < total ? View.VISIBLE : View.GONE);
					}
				} else {
					String progressSize = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					episode.setStatusMessage(progressSize);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// Cancelled
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// CANCELLED sets its state label and hides the bar so a stale partial bar does not
				// stay on screen.
				episode.setStatus(CacheState.CANCELLED);
				// Hide the progressbar
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateDownloadMenu();
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty downloader message is shown inside the error_message format;
				// otherwise the ERROR state label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					errorMessage = context.getString(R.string.error_message, errorMessage);
					episode.setStatusMessage(errorMessage);
				} else {
					episode.setStatus(CacheState.ERROR);
				}
				
				// Hide the progressbar
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateDownloadMenu();
			}
		}
	}
}
