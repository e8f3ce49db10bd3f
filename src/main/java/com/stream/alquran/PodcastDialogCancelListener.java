/*
 * On dialog cancel, cancels the running currentTask, allowing interruption, clears it and
 * trackInfoItem, and removes dialog 3. Nothing happens when no task is running.
 */
package com.stream.alquran;

import android.content.DialogInterface;

    final class PodcastDialogCancelListener implements DialogInterface.OnCancelListener {
		final Podcast12518 podcast;
		
		PodcastDialogCancelListener(Podcast12518 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if (podcast.currentTask != null) {
				podcast.currentTask.cancel(true);
				podcast.currentTask = null;
				podcast.trackInfoItem = null;
				podcast.removeDialog(3);
			}
		}
	}
