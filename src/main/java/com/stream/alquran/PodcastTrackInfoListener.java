/*
 * Fills the Podcast12518 track info fields from a loaded TrackInfo and opens dialog 2. Artist,
 * album and year come from the result, or are blanked when it is null. The title and description
 * always come from the item.
 */
package com.stream.alquran;

    final class PodcastTrackInfoListener implements MetadataListener3 {
		final Podcast12518 podcast;
		final AudioItem item;
		
		PodcastTrackInfoListener(Podcast12518 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		
		@Override
		public void onMetadataLoaded(TrackInfo info) {
			podcast.removeDialog(3);
			podcast.trackInfoItem = null;
			
			podcast.trackInfoTitle = item.getTitle();
			
			if (info != null) {
				podcast.trackInfoArtist = info.getArtist();
				podcast.trackInfoAlbum = info.getAlbum();
				podcast.trackInfoYear = info.getYear();
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}

			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.getDescription();
			
			// The scroll is reset to 0 so the dialog opens at its top, and currentTask is cleared
			// because the load has finished.
			podcast.trackInfoScrollY = 0;
			podcast.showingTrackInfo = true;
			podcast.currentTask = null;
			podcast.showDialog(2);
		}
	}
