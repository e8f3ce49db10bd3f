package com.stream.alquran;

/**
 * Failure path of the track info lookup. The dialog still opens, with only title and description
 * and the other fields blanked.
 */
final class PodcastLoadFailedTask implements Runnable {

	final Podcast12524 podcast;
	final AudioItem item;


	PodcastLoadFailedTask( final Podcast12524 podcast, final AudioItem item ) {
		super();

		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void run() {

		// Hide the progress dialog and reset the menu
		podcast.removeDialog( 3 );
		podcast.trackInfoItem = null;

		// Unlike the success callbacks, updateIcon runs here before the fields are set.
		podcast.trackInfoTask = null;

		// Set the title
		podcast.trackInfoTitle = item.getTitle();

		// Unable to load track info; clear any previous values
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";

		// Clear the Shoutcast metadata
		podcast.trackInfoShoutcast = "";

		// Set the description
		podcast.trackInfoDescription = item.getDescription();

		// Refresh the text view
		podcast.trackInfoScrollY = 0;

		// Show the dialog window
		podcast.showingTrackInfo = true;
		podcast.showDialog( 2 );
	}
}
