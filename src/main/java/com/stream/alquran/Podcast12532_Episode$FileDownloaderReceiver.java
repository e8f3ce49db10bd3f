/*
 * Relays downloader broadcasts about the episode's current track to its screen. PROGRESS updates
 * the status text with the bytes done and, when the total is known, the download progress bar;
 * CANCELLED and ERROR show the final status and hide the bar. Each handled branch ends by
 * refreshing the options menu, whose download, cancel and delete items depend on the cache state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12532_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    final Podcast12532_Episode episode;

    public Podcast12532_Episode$FileDownloaderReceiver(Podcast12532_Episode episode) {
        this.episode = episode;
	}

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast.
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// Broadcasts for other URIs are ignored, so downloads of other tracks never touch this
			// screen.
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					long progress = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown; then only the downloaded
					// byte count is shown and the bar is left as it is.
					if (totalBytes > 0) {
						episode.setStatusText(
								TimeFormatter.formatByteProgress(context, progress, totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through toProgressUnits before the int casts that
						// ProgressBar's setMax and setProgress require; the status text above uses
						// the raw byte values.
						progress = TimeFormatter.toProgressUnits(progress);
						totalBytes = TimeFormatter.toProgressUnits(totalBytes);
						if (episode.downloadProgress == null)
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax((int) totalBytes);
							episode.downloadProgress.setProgress((int) progress);
							// The bar stays visible while progress is below the total and hides
							// once they are equal, as at the last PROGRESS broadcast of a finished
							// download.
							episode.downloadProgress.setVisibility(((int) progress < (int) totalBytes) ? View.VISIBLE
									: View.GONE);
						}
					} else {
						episode.setStatusText(TimeFormatter.formatBytes(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					episode.showStatus(CacheState.CANCELLED);
					// The bar is looked up lazily and kept on the episode; a layout without it
					// just skips the hiding.
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null)
						episode.downloadProgress.setVisibility(View.GONE);
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message template,
					// otherwise the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0)
						episode.setStatusText(context.getString(R.string.error_message,
								errorMessage));
					else
						episode.showStatus(CacheState.ERROR);
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null)
						episode.downloadProgress.setVisibility(View.GONE);
					episode.updateMenuItems();
				}
			}
		}
	}
}
