/*
 * Shows dialog 2 for an item without any looked-up data. It removes dialog 3, clears the pending
 * lookup, then fills only the title and description from the item and blanks every other
 * track-info field.
 */
package com.stream.alquran;

final class TrackInfoReadyRunnable implements Runnable {

    TrackInfoReadyRunnable(Podcast12514 podcast12514, AudioItem audioitem) {
        super();
        podcast = podcast12514;
        item = audioitem;
    }

    public final void run() {
        podcast.removeDialog(3);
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

    final Podcast12514 podcast;
    final AudioItem item;
}
