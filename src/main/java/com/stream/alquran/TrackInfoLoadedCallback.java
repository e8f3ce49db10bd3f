/*
 * Called when the tag metadata for a playlist item arrives. It closes dialog 3, fills the
 * track-info fields, and opens dialog 2.
 */
package com.stream.alquran;

/*
 * Notify the user that the metadata of the selected file is available.
 */
final class TrackInfoLoadedCallback implements MetadataListener3
{
	TrackInfoLoadedCallback(Podcast12535 podcast, AudioItem item)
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
		
		// Without metadata, artist, album and year are blanked so the dialog shows no values left
		// from an earlier track.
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
		
		// File items have no SHOUTcast text, so that field is always blank here.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;
		
		podcast.showingTrackInfo = true;
		// Cleared so that CancelLoadingOnCancel, which checks pendingTask, has nothing left to
		// cancel.
		podcast.pendingTask = null;
		podcast.showDialog(2);
	}
	
	private final Podcast12535 podcast;
	private final AudioItem item;
}
