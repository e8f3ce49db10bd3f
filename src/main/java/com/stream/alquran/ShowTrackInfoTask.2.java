package com.stream.alquran;

/**
 * Shows track info with only the title and description; every metadata field stays blank.
 */
final class ShowTrackInfoTask implements Runnable
{
	ShowTrackInfoTask(Podcast12535 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	public final void run()
	{
		/*
		 * Dismiss the progress dialog
		 */
		podcast.removeDialog(3);
		
		/*
		 * Clear the track info variables
		 */
		podcast.clearTrackInfo(podcast);
		// Views refresh here with the cleared fields. They are not refreshed again after the
		// fields are refilled below.
		podcast.updateTrackInfoViews(podcast);

		/*
		 * Fill in the new track information
		 */
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		
		podcast.trackInfoDescription = item.getDescription();
		podcast.fillTrackInfo(podcast);
		
		/*
		 * Show the track information dialog
		 */
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	private final Podcast12535 podcast;
	private final AudioItem item;
}
