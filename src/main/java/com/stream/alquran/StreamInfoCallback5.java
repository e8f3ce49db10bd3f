/*
 * Receives stream metadata for an item and fills the podcast's track info fields, then removes
 * dialog 3 and shows dialog 2. With metadata it appends the song title and builds a status block.
 * With null, or the shared empty instance, only the item title is used.
 */
package com.stream.alquran;

final class StreamInfoCallback5 implements MetadataListener
{
	StreamInfoCallback5 ( Podcast12532 _podcast, AudioItem itemR ) 
	{
		this.podcast = _podcast;
		this.item = itemR;
	}

	public final void onMetadataLoaded ( ShoutcastMetadata metaData ) 
	{
		this.podcast.removeDialog( 3 );
		this.podcast.trackInfoItem = null;

		if ( metaData != null && metaData != ShoutcastMetadata.empty() ) 
		{	
			final String crlf = System.getProperty( "line.separator" );
			
			// An empty song title leaves the item title alone; otherwise the two are separated by
			// a blank line.
			if ( metaData.getSongTitle().length() > 0 )
				this.podcast.trackInfoTitle = this.item.getTitle() + crlf + crlf + metaData.getSongTitle();
			else 
				this.podcast.trackInfoTitle = this.item.getTitle();
			
			// A non-zero status reads as online. The block then lists current and unique
			// listeners, peak, max and bitrate, one per line.
			this.podcast.trackInfoShoutcast = ( ( (( metaData.getStatus() != 0 )) ? this.podcast.getString( R.string.metadata_status_online ) : this.podcast.getString( R.string.metadata_status_offline ) ) + crlf ) + this.podcast.getString( R.string.metadata_current_listeners, new Object[] { metaData.getCurrentListeners(), metaData.getUniqueListeners() } ) + crlf + this.podcast.getString( R.string.metadata_peak_listeners, new Object[] { metaData.getPeakListeners() } ) + crlf + this.podcast.getString( R.string.metadata_max_listeners, new Object[] { metaData.getMaxListeners() } ) + crlf + this.podcast.getString( R.string.metadata_bitrate, new Object[] { metaData.getBitrate() } );	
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

		this.podcast.trackInfoScrollY = 0;
		
		this.podcast.showingTrackInfo = true;
		
		this.podcast.currentTask = null;
		this.podcast.showDialog( 2 );
	}
	
	final Podcast12532 podcast;
	final AudioItem item;
}
