/*
 * Receives track info for an item and opens the track information dialog with it, after closing
 * dialog 3 and clearing the pending task fields. Artist, album and year come from the info, or are
 * blank when it is null. The title and description always come from the item, and the shoutcast
 * text is always empty.
 */
package com.stream.alquran;

final class TrackInfoCallback8 implements MetadataListener3 {

    final Podcast12534 podcast;
    final AudioItem item;

    TrackInfoCallback8 (Podcast12534 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onMetadataLoaded (TrackInfo info) {

        this.podcast.removeDialog(3);

        this.podcast.gettingTrackInfo = null;

        this.podcast.trackInfoTitle = this.item.getTitle();

        if (info != null) {
            this.podcast.trackInfoArtist = info.getArtist();
            this.podcast.trackInfoAlbum = info.getAlbum();
            this.podcast.trackInfoYear = info.getYear();

        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();

        // Zero makes the dialog content start at the top.
        this.podcast.trackInfoScrollY = 0;

        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoTask = null;
        this.podcast.showDialog(2);
    }
}
