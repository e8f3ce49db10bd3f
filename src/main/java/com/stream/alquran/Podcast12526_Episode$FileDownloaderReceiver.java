/*
 * Reflects file download progress, cancellation and errors for the shown episode in the status
 * text and the download progress bar. Each branch drops broadcasts whose FROM_URI is null, empty
 * or not episode.getCurrentUri(), then refreshes the menu items so the download, cancel and delete
 * options match the new state. Progress and total are converted with the same
 * TimeFormatter.toProgressUnits call so the bar's max and progress share units and fit in an int.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/** Handles FileDownloader-related broadcasts. */
public class Podcast12526_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12526_Episode episode;

	public Podcast12526_Episode$FileDownloaderReceiver(Podcast12526_Episode activity) {
		super();

	    this.episode = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String fromUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if ((fromUrl == null) || (fromUrl.length() <= 0) || !(fromUrl.equals(episode.getCurrentUri())))
				return;
			
			// Both default to 0 when absent; a total of 0 or less is treated as an unknown size.
			long progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
			long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
			
			if (totalBytes > 0)
			{
				episode.setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
				
				// Scaling both values the same way keeps their ratio. When a PROGRESS broadcast
				// reports progress equal to total, howMuch equals maxSoFar and the bar is hidden
				// below.
				int howMuch = TimeFormatter.toProgressUnits(progressBytes);
				int maxSoFar = TimeFormatter.toProgressUnits(totalBytes);

				// Show the progress bar until the download is complete.
				episode.downloadProgress = (episode.downloadProgress == null) ? (ProgressBar)episode.findViewById(R.id.download_progress) : episode.downloadProgress;

				if (episode.downloadProgress != null)
				{
					episode.downloadProgress.setMax(maxSoFar);
					episode.downloadProgress.setProgress(howMuch);
					// The bar stays visible only while progress is short of the total.
					episode.downloadProgress.setVisibility((howMuch < maxSoFar) ? View.VISIBLE : View.GONE);
				}
			}
			else // Without a total size, show only the received amount.
				episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
			
			episode.updateMenuItems();
		}
		else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if ((fromUrl == null) || (fromUrl.length() <= 0) || !(fromUrl.equals(episode.getCurrentUri())))
				return;

			// A cancelled download clears the bar so it does not stay at its last value.
			episode.setStatus(CacheState.CANCELLED);
			
			episode.downloadProgress = (episode.downloadProgress == null) ? (ProgressBar)episode.findViewById(R.id.download_progress) : episode.downloadProgress;				
			
			if (episode.downloadProgress != null)
				episode.downloadProgress.setVisibility(View.GONE);
			
			episode.updateMenuItems();
		}
		else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if ((fromUrl == null) || (fromUrl.length() <= 0) || !(fromUrl.equals(episode.getCurrentUri())))
				return;
			
			String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			
			// A non-empty message is formatted into the status text; otherwise the generic ERROR
			// label shows.
			if ((errorMessage != null) && (errorMessage.length() > 0))
				episode.setStatusText(context.getString(R.string.error_message, errorMessage));
			else
				episode.setStatus(CacheState.ERROR);
			
			// Hide the download progress bar
			episode.downloadProgress = (episode.downloadProgress == null) ? (ProgressBar)episode.findViewById(R.id.download_progress) : episode.downloadProgress;
			
			if (episode.downloadProgress != null)
				episode.downloadProgress.setVisibility(View.GONE);
			
			episode.updateMenuItems();
		}
	}
}
