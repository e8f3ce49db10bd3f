/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3, leaving
 * artist, album, year and stream text blank.
 */
package com.stream.alquran;

final class ResetPlaybackTask implements Runnable {
    final Podcast12525 podcast;
    final AudioItem item;

    ResetPlaybackTask(Podcast12525 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void run() {
        podcast.removeDialog(3);
        // The item and the task are both cleared, so the cancel listener has nothing left to stop.
        podcast.trackInfoItem = null;
        podcast.trackInfoTask = null;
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
