/*
 * Shows the file downloader's progress for the episode's current track. Each event is ignored
 * unless its URI equals the track's URI. Progress with a known total fills both the status line
 * and the download bar; with an unknown total it shows only a byte count. Cancel and error events
 * set the status and hide the bar. Every handled event refreshes the menu items, so the download,
 * cancel and delete options match the new state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12527_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast12527_Episode episode;
	
	public Podcast12527_Episode$FileDownloaderReceiver(Podcast12527_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && 
					uri.equals(episode.getCurrentUri())) {

				long progressBytes = 
					intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);

				long totalBytes = 
					intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);

				// A missing TOTAL_BYTES extra reads as 0, so only a positive total drives the bar;
				// otherwise only the bytes received so far are shown.
				if (totalBytes > 0L) {

					String formattedProgressText; 
					
					formattedProgressText = TimeFormatter.formatByteProgress(context, 
							progressBytes, totalBytes, 
							context.getString(R.string.downloading_x_of_y_bytesize));
					
					episode.setStatusText(formattedProgressText);
					
					// Both counts pass through the same conversion, so progress and max stay in
					// matching units for the int-based bar.
					int progress = TimeFormatter.toProgressUnits(progressBytes); 
					int max = TimeFormatter.toProgressUnits(totalBytes);

					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

					if (episode.downloadProgress != null) {

						// Max is set before progress, because ProgressBar clamps progress to the
						// current max.
						episode.downloadProgress.setMax(max);
						episode.downloadProgress.setProgress(progress);

						// The bar hides itself once progress reaches max; for example, 5 of 5
						// units gives GONE.
						episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);

					} 
					
				} else {

					String formattedProgressText; 
							
					formattedProgressText = TimeFormatter.formatBytes(context, 
							progressBytes, 
							context.getString(R.string.downloading_x_bytesize));
					
					episode.setStatusText(formattedProgressText);
				}

				// Called on every progress event, but it redraws the menu only when a visibility
				// actually changes.
				episode.updateMenuItems();
			}		
			
		} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && 
					uri.equals(episode.getCurrentUri())) {

				episode.setStatus(CacheState.CANCELLED);

				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);

				episode.updateMenuItems();
			}						
			
		} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && 
					uri.equals(episode.getCurrentUri())) {

				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

				// A non-empty message from the downloader is shown instead of the generic ERROR
				// label.
				if (message != null && message.length() > 0) {

					episode.setStatusText(context.getString(R.string.error_message, message));

				} else {

					episode.setStatus(CacheState.ERROR);
				}

				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);

				episode.updateMenuItems();
			}	
			
		}
		
	}
	
}
