/*
 * Fills the podcast's track info fields from Shoutcast metadata when it arrives, removes dialog 3
 * and opens dialog 2. Null or empty metadata falls back to the item's title with blank status
 * text, and artist, album and year are always blank.
 */
package com.stream.alquran;

// Callback for showing track info with Shoutcast metadata.
final class ShoutcastMetadataCallback implements MetadataListener
{
	final Podcast12515 podcast;
	final AudioItem item;
	
	ShoutcastMetadataCallback(Podcast12515 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata)
	{
		this.podcast.removeDialog(3);
		this.podcast.trackInfoItem = null;
		// The check against ShoutcastMetadata.empty() compares references, so only that exact
		// instance counts as empty.
		if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
		{
			String newLine = System.getProperty("line.separator");
			
			// A non-empty song title follows a blank line after the item title.
			if (metadata.getSongTitle().length() > 0)
				this.podcast.trackInfoTitle = (this.item.getTitle() + newLine + newLine + metadata.getSongTitle());
			else
				this.podcast.trackInfoTitle = this.item.getTitle();
			
			// Five lines in total: online or offline from a non-zero status, then current with
			// unique listeners, peak, maximum, and bitrate.
			this.podcast.trackInfoShoutcast = (((metadata.getStatus() != 0) ? this.podcast.getString(R.string.metadata_status_online) : this.podcast.getString(R.string.metadata_status_offline)) + newLine + this.podcast.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine + this.podcast.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine + this.podcast.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine + this.podcast.getString(R.string.metadata_bitrate, metadata.getBitrate()));
		}
		else
		{
			this.podcast.trackInfoTitle = this.item.getTitle();
			this.podcast.trackInfoShoutcast = "";
		}
		
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoDescription = this.item.getDescription();
		
		// ScrollToBottomRunnable later scrolls to this offset, so 0 opens the dialog at the top.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		
		// currentLoadTask is cleared before the dialog opens.
		this.podcast.currentLoadTask = null;
		this.podcast.showDialog(2);
	}
}
