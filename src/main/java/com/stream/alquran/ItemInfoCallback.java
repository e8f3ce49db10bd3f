/*
 * Fills the podcast's track info fields from loaded metadata, then shows dialog 2 after removing
 * dialog 3.
 */
package com.stream.alquran;

final class ItemInfoCallback implements MetadataListener3 {
    final Podcast12525 podcast;
    final AudioItem item;

    ItemInfoCallback(Podcast12525 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onMetadataLoaded(TrackInfo trackinfo) {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.getArtist();
            podcast.trackInfoAlbum = trackinfo.getAlbum();
            podcast.trackInfoYear = trackinfo.getYear();
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        // The stream text is always cleared on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // trackInfoTask is nulled so the cancel listener finds nothing left to cancel.
        podcast.trackInfoTask = null;
        podcast.showDialog(2);
    }
}
