/*
 * Shows the track info dialog for an item using only its own title and description. It closes
 * dialog 3, clears the pending item and load task through the podcast's static helpers, and blanks
 * artist, album, year and stream text. It then resets the scroll offset and opens dialog 2.
 */
package com.stream.alquran;

final class TrackDetailsRunnable
implements Runnable {
    final Podcast12520 podcast;

    final AudioItem item;

    TrackDetailsRunnable(Podcast12520 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast12520.clearTrackInfoItem(podcast);
        Podcast12520.clearTrackLoadTask(podcast);
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        Podcast12520.resetTrackInfoScrollY(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
