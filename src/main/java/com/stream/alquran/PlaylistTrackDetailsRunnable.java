/*
 * Shows the track info dialog using only the item's own title and description. It closes dialog 3,
 * clears the pending item and task, and blanks artist, album, year and stream fields left from
 * earlier lookups. It then resets scrolling to the top and opens dialog 2.
 */
package com.stream.alquran;

final class PlaylistTrackDetailsRunnable
implements Runnable {
    final Podcast12521 podcast;

    final AudioItem item;

    PlaylistTrackDetailsRunnable(Podcast12521 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.currentTask = null;
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
