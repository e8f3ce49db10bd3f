/*
 * Shows file downloader progress for the episode's current track. PROGRESS writes a "bytes so far"
 * or "bytes of total" status and drives the download progress bar. CANCELLED and ERROR hide the
 * bar and set the status. Each branch ignores broadcasts whose URI is empty or differs from the
 * current track's. Each branch ends with updateMenuItems, so the download, cancel and delete items
 * follow the download state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12521_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12521_Episode episode;
	
	public Podcast12521_Episode$FileDownloaderReceiver(Podcast12521_Episode activity) {
		this.episode = activity;
	}
	
	public void onReceive(Context context, Intent intent) {
		String action;
		
		action = intent.getAction();
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// The empty-string check matters because getCurrentUri returns "" when no track is
			// loaded.
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				long progressBytes;
				long totalBytes;
				
				progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
				totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
				// A total of 0 or less means the size is unknown: only the bytes so far are shown,
				// and the bar is left as it is.
				if (totalBytes > 0) {
					episode.setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					{
						int progress;
						int max;
						
						// Both byte counts go through the same toProgressUnits conversion before
						// they are used as the ProgressBar's int progress and max.
						progress = TimeFormatter.toProgressUnits(progressBytes);
						max = TimeFormatter.toProgressUnits(totalBytes);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(max);
							episode.downloadProgress.setProgress(progress);
							// The bar hides once progress reaches max. For example, progress 100
							// of max 100 gives GONE.
							episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					}
				} else {
					episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				// A cancel keeps the bar hidden so a stale partial fill is not left on screen.
				Podcast12521_Episode.displayStatus(episode, CacheState.CANCELLED);
				{
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
				}
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri;
			
			fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentUri())) {
				String message;
				
				message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty error message is shown in the error_message format; otherwise the
				// generic ERROR label is shown.
				if ((message != null) && (message.length() > 0)) {
					episode.setStatusText(context.getString(R.string.error_message, message));
				} else {
					Podcast12521_Episode.displayStatus(episode, CacheState.ERROR);
				}
				{
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
				}
				episode.updateMenuItems();
			}
		}
	}
}
