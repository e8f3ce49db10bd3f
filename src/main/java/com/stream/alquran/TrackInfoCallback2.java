/*
 * Receives track metadata for an item on Podcast12516 and shows dialog 2 after removing dialog 3
 * and clearing trackInfoItem and infoTask. It fills title, artist, album and year, leaving the
 * last three blank when metadata is null, clears the stream text and resets the scroll.
 */
package com.stream.alquran;

final class TrackInfoCallback2 implements MetadataListener3
{
	final Podcast12516 podcast;
	final AudioItem item;
	
	TrackInfoCallback2(Podcast12516 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo metadata)
	{
		podcast.removeDialog(3);
		podcast.trackInfoItem = null;

		podcast.trackInfoTitle = item.getTitle();

		if (metadata != null)
		{
			podcast.trackInfoArtist = metadata.getArtist();
			podcast.trackInfoAlbum = metadata.getAlbum();
			podcast.trackInfoYear = metadata.getYear();
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();

		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.infoTask = null;
		podcast.showDialog(2);
	}
}
