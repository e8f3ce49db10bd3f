/*
 * Closes dialog 3, clears the pending metadata task fields and fills the podcast's trackInfo
 * fields from the item alone, leaving artist, album, year and shoutcast text empty, before showing
 * dialog 2.
 */
package com.stream.alquran;

final class MetadataResetRunnable implements Runnable {

    final Podcast12534 podcast;
    final AudioItem item;

    MetadataResetRunnable (Podcast12534 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    // following function shows the track information without any metadata
    public final void run() {

        this.podcast.removeDialog(3);

        this.podcast.gettingTrackInfo = null;
        this.podcast.trackInfoTask = null;

        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();

        // This is the vertical offset ScrollToBottomRunnable3 scrolls to; zero is the top.
        this.podcast.trackInfoScrollY = 0;

        // trigger the "Track Information" dialog view
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
