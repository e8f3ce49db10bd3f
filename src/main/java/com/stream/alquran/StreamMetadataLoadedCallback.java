/*
 * Called when SHOUTcast metadata for a stream item arrives. It closes dialog 3, builds the title
 * and a multi-line status text from the metadata, blanks the artist, album and year fields, and
 * opens dialog 2 with the scroll position reset. Null or empty metadata still opens the dialog,
 * showing only the item's title and description.
 */
package com.stream.alquran;

final class StreamMetadataLoadedCallback implements MetadataListener
{
	StreamMetadataLoadedCallback(Podcast12536 podcast, AudioItem item) 
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata)
	{
		podcast.removeDialog(3);
		
		// Cleared first, so the item is no longer marked as loading once the dialog swaps.
		podcast.pendingItem = null;
		
		if (metadata == null || metadata == ShoutcastMetadata.empty())
		{
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			// For example, an item titled Radio playing a song X gives Radio, a blank line, then
			// X; an empty song title leaves just Radio.
			if (metadata.getSongTitle().length() > 0)
			{
				podcast.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				podcast.trackInfoTitle = item.getTitle();					
			}
			
			// Any non-zero status counts as online, and only zero counts as offline.
			podcast.trackInfoShoutcast = 
				(metadata.getStatus() != 0) ?
					podcast.getString(R.string.metadata_status_online) :
					podcast.getString(R.string.metadata_status_offline);
					
			// Each further fact (current and unique listeners, peak, maximum, bitrate) goes on its
			// own line below the status line.
			podcast.trackInfoShoutcast += newline + 
				podcast.getString(R.string.metadata_current_listeners, 
						metadata.getCurrentListeners(),
						metadata.getUniqueListeners());
			
			podcast.trackInfoShoutcast += newline + 
				podcast.getString(R.string.metadata_peak_listeners, 
						metadata.getPeakListeners());
			
			podcast.trackInfoShoutcast += newline + 
				podcast.getString(R.string.metadata_max_listeners, 
						metadata.getMaxListeners());
			
			podcast.trackInfoShoutcast += newline + 
				podcast.getString(R.string.metadata_bitrate, 
						metadata.getBitrate());
		}
		
		
		// The stream metadata carries no artist, album or year, so these are blanked rather than
		// keeping the previous track's values.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();
		
		podcast.trackInfoScrollY = 0;
		
		podcast.showingTrackInfo = true;
		// Cleared together with showDialog, so no task is left recorded as running once the dialog
		// is up.
		podcast.trackTask = null;
		podcast.showDialog(2);
	}

	private final Podcast12536 podcast;
	private final AudioItem item;
}
