package com.stream.alquran;

/**
 * This fallback shows dialog 2 with only the item's title and description, and every other field
 * blanked. Unlike the callbacks, access$4900 runs before the fields are set.
 */
final class TrackInfoRunnable3 implements Runnable
{
    final Podcast12526 podcast;
    final AudioItem    item;

    TrackInfoRunnable3( Podcast12526 inPodcast, AudioItem inItem )
    {
        this.podcast = inPodcast;
        this.item = inItem;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog( 3 );
        Podcast12526.access$4200( this.podcast );
        Podcast12526.access$4900( this.podcast );

        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();

        Podcast12526.access$4600( this.podcast );

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog( 2 );
    }
}
