package com.stream.alquran;

/**
 * Fills the track info fields from Shoutcast metadata and shows the info dialog once the lookup
 * finishes.
 */
final class PodcastMetadataCallback implements MetadataListener {

	final Podcast12524 podcast;
	final AudioItem item;


	PodcastMetadataCallback( final Podcast12524 podcast, final AudioItem item ) {
		super();

		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onMetadataLoaded( final ShoutcastMetadata metadata ) {

		// Hide the progress dialog and reset the menu
		podcast.removeDialog( 3 );
		podcast.trackInfoItem = null;

		// Null and the shared empty instance both count as no metadata, leaving the item title
		// alone and the Shoutcast text empty.
		if ( metadata != null && metadata != ShoutcastMetadata.empty() ) {
			// Two platform separators leave a blank line, e.g. "Title\n\nSong". A status of 0
			// reads as offline and any other value as online.
			final String separator = System.getProperty( "line.separator" );

			// Check if the Shoutcast stream info title is not empty
			if ( metadata.getSongTitle().length() > 0 ) {

				// Set the title and current stream info title
				podcast.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {

				// Set the title
				podcast.trackInfoTitle = item.getTitle();
			}

			// Set the Shoutcast metadata
			podcast.trackInfoShoutcast = ( metadata.getStatus() != 0 ? podcast.getString( R.string.metadata_status_online )
					: podcast.getString( R.string.metadata_status_offline ) ) + separator +
					podcast.getString( R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata
							.getUniqueListeners() ) + separator +
					podcast.getString( R.string.metadata_peak_listeners, metadata.getPeakListeners() ) + separator +
					podcast.getString( R.string.metadata_max_listeners, metadata.getMaxListeners() ) + separator +
					podcast.getString( R.string.metadata_bitrate, metadata.getBitrate() );
		} else {

			// Set the title
			podcast.trackInfoTitle = item.getTitle();

			// Clear the Shoutcast metadata
			podcast.trackInfoShoutcast = "";
		}

		// Set the track info
		podcast.trackInfoArtist = "";
		// Artist, album and year are always blanked on this path, whatever the metadata holds.
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";

		// Set the description
		podcast.trackInfoDescription = item.getDescription();

		// Refresh the text view
		podcast.trackInfoScrollY = 0;

		// Show the dialog window
		podcast.showingTrackInfo = true;
		podcast.trackInfoTask = null;
		podcast.showDialog( 2 );
	}
}
