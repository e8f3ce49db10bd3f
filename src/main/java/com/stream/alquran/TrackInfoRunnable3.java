package com.stream.alquran;

/**
 * This fallback shows dialog 2 with only the item's title and description, and every other field
 * blanked. Unlike the callbacks, infoTask is cleared before the fields are set.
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
        this.podcast.trackInfoItem = null;
        this.podcast.infoTask = null;

        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();

        this.podcast.trackInfoScrollY = 0;

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog( 2 );
    }
}
