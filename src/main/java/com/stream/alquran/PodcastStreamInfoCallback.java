package com.stream.alquran;

final class PodcastStreamInfoCallback implements MetadataListener3 
{
	PodcastStreamInfoCallback ( Podcast12532 _podcast, AudioItem itemR )
	{
		this.podcast = _podcast;
		this.item = itemR;
	}

	/**
	 * Shows track details for the item; a null result leaves artist, album and year empty. The
	 * stream block is always cleared, so no stale stream status appears.
	 */
	public final void onMetadataLoaded ( TrackInfo showInfo ) 
	{
		this.podcast.removeDialog( 3 );
		this.podcast.trackInfoItem = null;

		// The title comes from the playlist item
		
		this.podcast.trackInfoTitle = this.item.getTitle();

		// If we got back track details, show that information
		if ( showInfo != null ) 
		{
			this.podcast.trackInfoArtist = showInfo.getArtist();
			this.podcast.trackInfoAlbum = showInfo.getAlbum();
			this.podcast.trackInfoYear = showInfo.getYear();
		}	
		else 
		{	
			// No track info, only the playlist title is shown
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}	
		
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.getDescription();

		this.podcast.trackInfoScrollY = 0;
		
		this.podcast.showingTrackInfo = true;
		this.podcast.currentTask = null;
		this.podcast.showDialog( 2 );
	}

	final Podcast12532 podcast;
	final AudioItem item;
}
