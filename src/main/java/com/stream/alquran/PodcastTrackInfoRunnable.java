/*
 * Shows track info for an item without any loaded metadata. It removes dialog 3, clears the
 * pending item and task, fills only the title and description and blanks the other fields. It then
 * opens dialog 2 scrolled to the top.
 */
package com.stream.alquran;

    final class PodcastTrackInfoRunnable implements Runnable {
		final Podcast12518 podcast;
		final AudioItem item;
		
		PodcastTrackInfoRunnable(Podcast12518 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		
		@Override
		public void run() {
			podcast.removeDialog(3);
			podcast.trackInfoItem = null;
			podcast.currentTask = null;
			
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.getDescription();
			
			podcast.trackInfoScrollY = 0;
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}
