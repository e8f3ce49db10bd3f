/*
 * Shows FileDownloader progress for the track on screen. Progress broadcasts write a status line
 * and drive the download bar, while cancel and error broadcasts set the status and hide the bar.
 * Each matched broadcast also refreshes the download menu items. Broadcasts whose FROM_URI is
 * empty or differs from episode.getCurrentUri() are ignored.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12515_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12515_Episode episode;
public Podcast12515_Episode$FileDownloaderReceiver (Podcast12515_Episode episode){
	this.episode = episode;
}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			// see if this is the file that's downloading
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// Both counts default to 0. A total of 0 means the size is unknown, which selects
				// the bytes-only message below.
				long progress = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
				// report on the progress made
				if (total > 0) {
					episode.setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					// ProgressBar takes ints, so both long byte counts go through the same
					// conversion to keep max and progress in one unit.
					int progressInt = TimeFormatter.toProgressUnits(progress);
					int totalInt = TimeFormatter.toProgressUnits(total);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalInt);
						episode.downloadProgress.setProgress(progressInt);
						// The bar is visible only while the download is incomplete, e.g. 5 of 10
						// units shows it and 10 of 10 hides it.
						if (progressInt < totalInt) {
							episode.downloadProgress.setVisibility(View.VISIBLE);
						}
						else {
							episode.downloadProgress.setVisibility(View.GONE);
						}
					}
				}
				else {
					episode.setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				// Refreshed so that items such as cancel-download match the new cache state.
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.updateStatusText(CacheState.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty error text is shown inside the error_message string; otherwise the
				// generic ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
				}
				else {
					episode.updateStatusText(CacheState.ERROR);
				}
				// The bar is found lazily and hidden, because no further progress comes for this
				// download.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		}
	}
}
