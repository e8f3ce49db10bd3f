/*
 * Receives loaded track tags for one item and shows them in the track info dialog after closing
 * dialog 3. Title and description always come from the item itself.
 */
package com.stream.alquran;

final class PlaylistTrackInfoCallbackHandler implements MetadataListener3 {
	final Podcast12521 podcast;

	final AudioItem item;

	PlaylistTrackInfoCallbackHandler(final Podcast12521 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo result) {
            podcast.removeDialog(3);

            podcast.trackInfoItem = null;
            podcast.trackInfoTitle = this.item.getTitle();

            // A null result blanks artist, album and year rather than keeping values from an
            // earlier track.
            if (result != null) {
                podcast.trackInfoArtist = result.getArtist();
                podcast.trackInfoAlbum = result.getAlbum();
                podcast.trackInfoYear = result.getYear();
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }

            // The stream text is cleared so no earlier stream statistics appear.
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = this.item.getDescription();
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.currentTask = null;
            podcast.showDialog(2);
	}
}
