package com.stream.alquran;

/**
 * Fills the track info from the loaded tags and shows the info dialog.
 */
final class PodcastTrackInfoCallback implements MetadataListener3 {

	final Podcast12524 podcast;
	final AudioItem item;


	PodcastTrackInfoCallback(Podcast12524 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onMetadataLoaded( final TrackInfo info ) {

		// Hide the progress dialog and reset the menu
		podcast.removeDialog( 3 );
		podcast.trackInfoItem = null;

		// Set the title
		podcast.trackInfoTitle = item.getTitle();

		// A null result blanks artist, album and year, so values from an earlier track never
		// remain.
		if ( info != null ) {

			// Set the track info
			podcast.trackInfoArtist = info.getArtist();
			podcast.trackInfoAlbum = info.getAlbum();
			podcast.trackInfoYear = info.getYear();
		} else {

			// Clear the track info
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		// Clear the Shoutcast metadata
		podcast.trackInfoShoutcast = "";

		// Set the description
		podcast.trackInfoDescription = item.getDescription();

		// Refresh the text view
		podcast.trackInfoScrollY = 0;

		// Show the dialog window
		podcast.showingTrackInfo = true;
		// showingTrackInfo is set before updateIcon and showDialog run.
		podcast.trackInfoTask = null;
		podcast.showDialog( 2 );
	}
}
