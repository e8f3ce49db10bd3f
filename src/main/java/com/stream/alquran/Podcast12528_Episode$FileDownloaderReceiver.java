/*
 * Shows FileDownloader progress, cancellation and errors for the episode's current track. Progress
 * broadcasts turn byte counts into a status message and drive the download progress bar, which is
 * hidden once the transfer completes, is cancelled or fails. Each handled event ends by refreshing
 * the episode's download, cancel and delete menu items. Events for other URIs are ignored.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12528_Episode$FileDownloaderReceiver extends BroadcastReceiver {
  /**
   * The episode whose status line, progress bar and menu items this receiver updates.
   */
  final Podcast12528_Episode episode;

  public Podcast12528_Episode$FileDownloaderReceiver(Podcast12528_Episode episode) {
    super();
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
      String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      // An empty or missing FROM_URI never matches, even when the episode has no track and
      // getCurrentUri returns an empty string.
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        // Update the UI to reflect the download progress for the current file.

        long bytesTransferred = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
        // A total of 0 or less is treated as unknown. In that case only the bytes received so far
        // are shown, and the progress bar is left as it is.
        long bytesTotal = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);

        if (bytesTotal > 0) {
          episode.setStatusMessage(TimeFormatter.formatByteProgress(context, bytesTransferred, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

          // Both counts are converted by the same toProgressUnits call, so progress and maximum
          // stay on one scale for the int-based ProgressBar.
          int progress = TimeFormatter.toProgressUnits(bytesTransferred);
          int total = TimeFormatter.toProgressUnits(bytesTotal);

          if (episode.downloadProgress == null) {
            // The bar is looked up lazily and stored on the episode, where the cache receiver also
            // uses it.
            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
          }

          if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(total);
            episode.downloadProgress.setProgress(progress);
            // The bar stays visible until progress reaches the total. For example, 40 of 100 units
            // keeps it shown, and 100 of 100 hides it.
            episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
          }
        }
        else {
          episode.setStatusMessage(TimeFormatter.formatBytes(context, bytesTransferred, context.getString(R.string.downloading_x_bytesize)));
        }

        episode.updateDownloadItems();
      }
    }
    else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        // The status line shows the CANCELLED label for the current track.
        episode.setStatusText(CacheState.CANCELLED);

        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }

      	if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }

        episode.updateDownloadItems();
      }
    }
    else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
      String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

        // A non-empty error text is inserted into the error_message string; otherwise the generic
        // ERROR label is shown.
        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
        }
        else {
          episode.setStatusText(CacheState.ERROR);
        }

        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }

      	if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }

        episode.updateDownloadItems();
      }
    }
  }
}
