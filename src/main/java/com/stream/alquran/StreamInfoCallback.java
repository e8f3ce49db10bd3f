/*
 * Fills the podcast's track info fields from tag metadata, removes dialog 3 and opens dialog 2. A
 * null track leaves artist, album and year empty.
 */
package com.stream.alquran;

// Callback for showing track info with tag metadata.
final class StreamInfoCallback implements MetadataListener3
{
	final Podcast12515 podcast;
	final AudioItem item;
	
	StreamInfoCallback(Podcast12515 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo track)
	{
		this.podcast.removeDialog(3);
		this.podcast.trackInfoItem = null;
		this.podcast.trackInfoTitle = this.item.getTitle();
		if (track != null)
		{
			this.podcast.trackInfoArtist = track.getArtist();
			this.podcast.trackInfoAlbum = track.getAlbum();
			this.podcast.trackInfoYear = track.getYear();
		}
		else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		
		// Shoutcast text is always blank on this path.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.getDescription();
		this.podcast.trackInfoScrollY = 0;
		
		this.podcast.showingTrackInfo = true;
		// currentLoadTask is cleared before the dialog is shown.
		this.podcast.currentLoadTask = null;
		
		this.podcast.showDialog(2);
	}
}
