/*
 * Shows file-downloader broadcasts on the episode screen. Each action first checks that FROM_URI
 * is non-empty and equals the screen's current URI. PROGRESS then writes a progress text and fills
 * the download bar, while CANCELLED and ERROR set a status and hide the bar. Every handled branch
 * ends by refreshing the download-related menu items so they match the new state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12524_Episode$FileDownloaderReceiver extends BroadcastReceiver {  
    final Podcast12524_Episode episode;                    

	public Podcast12524_Episode$FileDownloaderReceiver(Podcast12524_Episode e) {
		episode = e;
	}          
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {					
				long progress = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);
				
				// With a known total the text reads "x of y" and the bar is sized. A total of 0
				// means the size is unknown, so only the byte count is written and the bar is left
				// untouched.
				if (total > 0) {
					String progressTextTmp2 = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
					episode.setStatusText(progressTextTmp2);

					// Both values go through the same conversion so that max and progress share
					// one unit, since ProgressBar takes ints while byte counts are longs.
					int progressBytes = TimeFormatter.toProgressUnits(progress);
					int totalBytes = TimeFormatter.toProgressUnits(total);
					
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalBytes);
						episode.downloadProgress.setProgress(progressBytes);
						// The bar shows while progress is below the total and hides once it
						// reaches it, e.g. it stays visible at 4 of 5 units and hides at 5 of 5.
						episode.downloadProgress.setVisibility((progressBytes < totalBytes) ? View.VISIBLE : View.GONE);	
					}
				} else {
					String progressTextTmp = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
					episode.setStatusText(progressTextTmp);				
				}

				episode.updateMenuItems();
			}			
		} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.showStatus(CacheState.CANCELLED);
						
				// The bar is looked up only when the activity has not cached it yet, and the
				// cached reference is shared with the other receivers.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
						
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}	

				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
						
				// A missing or empty message falls back to the generic ERROR label.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.showStatus(CacheState.ERROR);						
				}
						
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
						
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuItems();
			}
		}
	}
}
