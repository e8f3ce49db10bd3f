/*
 * Shows track info for an item with only its title and description, blanking the other fields,
 * removing dialog 3 and opening dialog 2.
 */
package com.stream.alquran;

// Runnable for showing stream info.
final class StreamInfoRunnable implements Runnable
{
	final Podcast12515 podcast;
	final AudioItem item;
	
	StreamInfoRunnable(Podcast12515 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		this.podcast.trackInfoItem = null;
		
		this.podcast.currentLoadTask = null;
		this.podcast.trackInfoTitle = this.item.getTitle();
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.getDescription();
		// ScrollToBottomRunnable later scrolls to this offset, so 0 means the top.
		this.podcast.trackInfoScrollY = 0;
		
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
