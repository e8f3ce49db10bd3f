/*
 * Metadata listener for the Podcast12527 screen. When stream metadata arrives, it removes dialog 3
 * and builds the track-info title and a multi-line status text. It blanks artist, album and year,
 * takes the description from the item, resets the scroll position and shows dialog 2. A null or
 * empty result shows the item's title and an empty status text.
 */
package com.stream.alquran;

final class SecondaryStreamInfoCallback implements MetadataListener
{
    final Podcast12527 podcast;
    final AudioItem    item;

    SecondaryStreamInfoCallback( Podcast12527 inPodcast, AudioItem inItem )
    {
        this.podcast = inPodcast;
        this.item = inItem;
    }

    @Override
    public final void onMetadataLoaded( ShoutcastMetadata metadata )
    {
        this.podcast.removeDialog( 3 );
        this.podcast.trackInfoItem = null;

        // The comparison is by reference against ShoutcastMetadata.empty(), so only that shared
        // instance counts as empty.
        if( ( metadata != null ) && ( metadata != ShoutcastMetadata.empty() ) )
        {
            String metaLabel = System.getProperty( "line.separator" );

            // A non-empty song title goes after a blank line: item title, two line separators,
            // then the song title.
            if( metadata.getSongTitle().length() > 0 )
                this.podcast.trackInfoTitle = this.item.getTitle() + metaLabel + metaLabel + metadata.getSongTitle();
            else
                this.podcast.trackInfoTitle = this.item.getTitle();

            // Status 0 reads as offline and any other value as online. The listener counts, peak,
            // maximum and bitrate follow, each on its own line in that order.
            String progress = ( metadata.getStatus() != 0 ) ? this.podcast.getString( R.string.metadata_status_online )
                    : this.podcast.getString( R.string.metadata_status_offline );
            progress += metaLabel;
            progress += this.podcast.getString( R.string.metadata_current_listeners, metadata.getCurrentListeners(),
                    metadata.getUniqueListeners() );
            progress += metaLabel;
            progress += this.podcast.getString( R.string.metadata_peak_listeners, metadata.getPeakListeners() );
            progress += metaLabel;
            progress += this.podcast.getString( R.string.metadata_max_listeners, metadata.getMaxListeners() );
            progress += metaLabel;
            progress += this.podcast.getString( R.string.metadata_bitrate, metadata.getBitrate() );
            this.podcast.trackInfoShoutcast = progress;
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

        // Resetting to 0 makes ScrollToPositionTask2 open a new dialog at the top.
        this.podcast.trackInfoScrollY = 0;

        this.podcast.showingTrackInfo = true;
        // This screen tracks the request in trackInfoTask, which is cleared before dialog 2 is
        // shown.
        this.podcast.trackInfoTask = null;
        this.podcast.showDialog( 2 );
    }
}
