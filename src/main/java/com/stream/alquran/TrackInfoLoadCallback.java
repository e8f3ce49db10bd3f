/*
 * Receives track tags for an item the Podcast12514 activity asked about, fills the trackInfo
 * fields and shows dialog 2. It first removes dialog 3 and clears the pending item. The title and
 * description come from the item, and the status block is always blank.
 */
package com.stream.alquran;

final class TrackInfoLoadCallback implements MetadataListener3 {

    TrackInfoLoadCallback(Podcast12514 podcast12514, AudioItem audioitem) {
        super();
        podcast = podcast12514;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo) {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of reading from it.
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.getArtist();
            podcast.trackInfoAlbum = trackinfo.getAlbum();
            podcast.trackInfoYear = trackinfo.getYear();
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        // The dialog opens scrolled to the top, with showingTrackInfo set and the lookup cleared
        // before it is shown.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoTask = null;
        podcast.showDialog(2);
    }

    final Podcast12514 podcast;
    final AudioItem item;
}
