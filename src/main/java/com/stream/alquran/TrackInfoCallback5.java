/*
 * Track-info listener for the Podcast12526 screen. It removes dialog 3, sets the title and
 * description from the item, and fills artist, album and year from the TrackInfo when given. It
 * blanks the stream text, zeroes the scroll position, clears infoTask and shows dialog 2.
 */
package com.stream.alquran;

final class TrackInfoCallback5 implements MetadataListener3
{
    final Podcast12526 podcast;
    final AudioItem    item;

    TrackInfoCallback5( Podcast12526 inPodcast, AudioItem inItem )
    {
        this.podcast = inPodcast;
        this.item = inItem;
    }

    @Override
    public final void onMetadataLoaded( TrackInfo trackInfo )
    {
        this.podcast.removeDialog( 3 );
        this.podcast.trackInfoItem = null;

        this.podcast.trackInfoTitle = this.item.getTitle();

        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if( trackInfo != null )
        {
            this.podcast.trackInfoArtist = trackInfo.getArtist();
            this.podcast.trackInfoAlbum = trackInfo.getAlbum();
            this.podcast.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;

        this.podcast.showingTrackInfo = true;
        this.podcast.infoTask = null;
        this.podcast.showDialog( 2 );
    }
}
