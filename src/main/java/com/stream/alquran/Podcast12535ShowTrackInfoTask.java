/*
 * Fills the Podcast12535 screen's shared track info fields from one AudioItem and opens dialog 2.
 * The steps run in a fixed order: dialog 3 is removed, the pending item and task are cleared, the
 * fields are written, and showingTrackInfo is raised just before showDialog(2).
 */
package com.stream.alquran;

/**
 * Shows track info with only the title and description; every metadata field stays blank.
 */
final class Podcast12535ShowTrackInfoTask implements Runnable
{
	Podcast12535ShowTrackInfoTask(Podcast12535 podcast, AudioItem item)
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
		podcast.trackInfoItem = null;
		// Views refresh here with the cleared fields. They are not refreshed again after the
		// fields are refilled below.
		podcast.pendingTask = null;

		/*
		 * Fill in the new track information
		 */
		podcast.trackInfoTitle = item.getTitle();
		// Empty strings rather than null, so none of these fields keeps an earlier track's value.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		
		podcast.trackInfoDescription = item.getDescription();
		// Zero starts the dialog at the top; ScrollToScrollPositionRunnable scrolls the view to
		// this value.
		podcast.trackInfoScrollY = 0;
		
		/*
		 * Show the track information dialog
		 */
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	private final Podcast12535 podcast;
	private final AudioItem item;
}
