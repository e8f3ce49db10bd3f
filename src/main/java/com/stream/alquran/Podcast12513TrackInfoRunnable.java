/*
 * Shows the same result the tag callback gives when it has no tag data. It copies only the item's
 * title and description, then swaps dialog 3 for dialog 2.
 */
package com.stream.alquran;

/**
 * Podcast12513: shows the track info dialog with only title and description, clearing every other field.
 */
final class Podcast12513TrackInfoRunnable implements Runnable {

    Podcast12513TrackInfoRunnable(Podcast12513 podcast12513, AudioItem audioitem) {
        super();
        podcast = podcast12513;
        item = audioitem;
    }

    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.currentTask = null;
        // Each field is reset so nothing from a previous item remains.
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Shown last, so the dialog reads fields that are already set.
        podcast.showDialog(2);
    }

    final Podcast12513 podcast;
    final AudioItem item;
}
