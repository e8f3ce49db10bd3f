/*
 * Reports file downloader progress for the episode screen's current track. Byte counts become
 * status text and, when the total size is known, also drive the progress bar shared with the cache
 * receiver. Cancellation and errors hide that bar and set a status. Each broadcast is matched
 * against the activity's current URI, and every handled branch ends by refreshing the options menu
 * items so the download, cancel and delete entries follow the download.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12516_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
        final Podcast12516_Episode episode;

        public Podcast12516_Episode$FileDownloaderReceiver(Podcast12516_Episode act)
        {
                episode = act;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();
                // The int values are only filled on a progress broadcast with a known total; -1
                // means they were never set.
                int progress = -1;
                int max = -1;
                long longProgress = -1;
                long longMax = -1;
                
                if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {
                        // Missing extras read as 0, and a total of 0 or less means the size is
                        // unknown.
                        longProgress = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
                    	longMax = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
                    	
                        if (longMax > 0) {
	                        String progressText = TimeFormatter.formatByteProgress(context, longProgress, longMax, context.getString(R.string.downloading_x_of_y_bytesize));
		                    episode.setStatusMessage(progressText);
		                    
                    		// ProgressBar takes int values, so both byte counts go through the
                    		// same conversion before they are used as progress and max.
                    		progress = TimeFormatter.toProgressUnits(longProgress);
		                    max = TimeFormatter.toProgressUnits(longMax);
		                    
		                    if (episode.downloadProgress == null)
		                    	episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		                    
		                    if (episode.downloadProgress != null) {
		                    	episode.downloadProgress.setMax(max);
		                    	episode.downloadProgress.setProgress(progress);
		                    	// The bar is visible only while the download is incomplete: 4 of
		                    	// 10 units shows it, 10 of 10 hides it.
		                    	episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		                    }
                        }
                        else {
                        	// With an unknown total, only the bytes received so far are shown and
                        	// the progress bar is left as it was.
                        	String progressText = TimeFormatter.formatBytes(context, longProgress, context.getString(R.string.downloading_x_bytesize));
        		            episode.setStatusMessage(progressText);
                        }
                        
		            	episode.updateMenuItems();
                    }
                }
                else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {
                    	// The bar is found lazily as in the cache receiver and hidden, so no
                    	// partial progress stays on screen after a cancel.
                    	episode.updateStatusText(CacheState.CANCELLED);
                		
                        if (episode.downloadProgress == null)
                        	episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        
                        if (episode.downloadProgress != null)
                        	episode.downloadProgress.setVisibility(View.GONE);
                        
		            	episode.updateMenuItems();
                    }
                }
                else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {
                        String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                        
                        // The same error rule as the cache receiver applies: service text in the
                        // error_message format when present, otherwise the ERROR label; the
                        // progress bar is then hidden.
                        if (message != null && message.length() > 0)
                        	episode.setStatusMessage(context.getString(R.string.error_message, message));
                        else
                        	episode.updateStatusText(CacheState.ERROR);
                		
                        if (episode.downloadProgress == null)
                        	episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        
                        if (episode.downloadProgress != null)
                        	episode.downloadProgress.setVisibility(View.GONE);
                        
		            	episode.updateMenuItems();
                    }
                }

                return;
        }
}
