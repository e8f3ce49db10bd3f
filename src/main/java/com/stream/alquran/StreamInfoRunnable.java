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
		Podcast12515.access$4200(this.podcast);
		
		// Here access$4900 runs before the fields are filled. Only the item's own title and
		// description are shown.
		Podcast12515.access$4900(this.podcast);
		this.podcast.trackInfoTitle = this.item.getTitle();
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.getDescription();
		Podcast12515.access$4600(this.podcast);
		
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
