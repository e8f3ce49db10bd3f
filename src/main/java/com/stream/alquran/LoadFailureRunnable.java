/*
 * Fallback run on the Podcast12517 screen when no metadata can be used: it ends the pending fetch
 * and opens dialog 2 with the item's own title and description.
 */
package com.stream.alquran;

/**
 * Podcast12517: Shows the track info dialog with only title and description, clearing every other field.
 */
final class LoadFailureRunnable implements Runnable {

    LoadFailureRunnable(Podcast12517 podcast12517, AudioItem audioitem) {
        super();
        podcast = podcast12517;
        item = audioitem;
    }

    public final void run() {
        // Dialog 3 is removed and the fetch state cleared before the fields are written and dialog
        // 2 is shown.
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.pendingTask = null;
        // Each field is reset so nothing from a previous item remains.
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

    final Podcast12517 podcast;
    final AudioItem item;
}
