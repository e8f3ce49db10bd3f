/*
 * Shows track-info dialog 2 for an item without fetched metadata. It closes dialog 3 and clears
 * the pending task, fills title and description from the item, blanks artist, album, year and
 * shoutcast, and resets the scroll to the top.
 */
package com.stream.alquran;

final class PlaybackResetRunnable implements Runnable
{
    final Podcast12537   			podcast;
    final AudioItem 				item;
    
    PlaybackResetRunnable(Podcast12537 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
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
}
