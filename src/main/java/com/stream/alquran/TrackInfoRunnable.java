package com.stream.alquran;

/**
 * Shows dialog 2 for an item using only its title and description, blanking artist, album, year
 * and stream text. Before that it removes dialog 3 and clears trackInfoItem and infoTask. Unlike
 * the callbacks, it needs no metadata.
 */
final class TrackInfoRunnable implements Runnable
{
	final Podcast12516 podcast;
	final AudioItem item;

	TrackInfoRunnable(Podcast12516 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoItem = null;
		podcast.infoTask = null;

		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
