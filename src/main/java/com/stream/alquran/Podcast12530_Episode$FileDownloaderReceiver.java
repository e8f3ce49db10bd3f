/*
 * Shows the progress, cancellation and errors of file downloads for the current file on the
 * episode screen. Each handled action is ignored unless its FROM_URI extra equals the episode's
 * current file. Progress with a known total fills the download bar and shows an "x of y" text,
 * while progress without a total shows only the bytes so far. Cancel and error hide the bar, and
 * each handled event ends with updateMenuItems so the download, cancel and delete items follow the
 * new state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12530_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	public Podcast12530_Episode$FileDownloaderReceiver(Podcast12530_Episode podcast12530_Episode) {
		super();
		episode = podcast12530_Episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String from;
		long downloaded;
		long size;
		int curBytes;
		int maxBytes;
		if("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
			from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				downloaded = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);
				size = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);
				// A size of 0 is also the default when the TOTAL_BYTES extra is missing. It means
				// the total is unknown, so only the downloaded byte count is shown and the bar is
				// left as it was.
				if(size > 0L) {
					episode.setStatusText(TimeFormatter.formatByteProgress(context, downloaded, size, context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both counts go through the same toProgressUnits conversion, so the bar's max
					// and progress share one unit.
					curBytes = TimeFormatter.toProgressUnits(downloaded);
					maxBytes = TimeFormatter.toProgressUnits(size);
					if(episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setMax(maxBytes);
						episode.downloadProgress.setProgress(curBytes);
						// The bar hides once progress reaches the max. At 5 of 10 units it is
						// visible, and at 10 of 10 it is gone.
						boolean visible = curBytes < maxBytes;
						episode.downloadProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.setStatusText(TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
				}
				episode.updateMenuItems();
			}
		} else
		if("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
			from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				episode.setStatus(CacheState.CANCELLED);
				if(episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				if(episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		} else
		if("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
			from = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				String error = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A non-empty error message is shown through the error_message format. Otherwise
				// setStatus shows the generic ERROR label.
				if(error != null && error.length() > 0)
					episode.setStatusText(context.getString(R.string.error_message, error));
				else
					episode.setStatus(CacheState.ERROR);
				if(episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				if(episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		}
	}

	/**
	 * This is the activity whose status, bar and menu items every callback updates. It is set
	 * once, in the constructor.
	 */
	final Podcast12530_Episode episode;
}
