/*
 * Receives loaded track tags for one item, fills the podcast's track info fields, then swaps
 * dialog 3 for dialog 2. The load task is cleared only after all fields are set.
 */
package com.stream.alquran;

final class TrackInfoCallbackHandler implements MetadataListener3 {
        final Podcast12520 podcast;

	final AudioItem item;

	TrackInfoCallbackHandler(final Podcast12520 podcast, final AudioItem item) {
            this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo result) {
            podcast.removeDialog(3);
            
            Podcast12520.clearTrackInfoItem(podcast);
            podcast.trackInfoTitle = this.item.getTitle();
            
            // A null result leaves artist, album and year blank instead of keeping an earlier
            // track's values.
            if (result != null) {
                podcast.trackInfoArtist = result.getArtist();
                podcast.trackInfoAlbum = result.getAlbum();
                podcast.trackInfoYear = result.getYear();
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = this.item.getDescription();
            Podcast12520.resetTrackInfoScrollY(podcast);
            podcast.showingTrackInfo = true;
            Podcast12520.clearTrackLoadTask(podcast);
            podcast.showDialog(2);
	}
}
