/*
 * Receives loaded metadata for an item and opens track-info dialog 2. It closes dialog 3 and fills
 * title and description from the item. Artist, album and year come from the metadata and are
 * blanked when it is null. Shoutcast text and scroll position are reset, and the pending task is
 * cleared before the dialog is shown.
 */
package com.stream.alquran;

final class TrackInfoCallback implements MetadataListener3
{
    final Podcast12537   			podcast;
    final AudioItem 				item;
    
    TrackInfoCallback(Podcast12537 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.getArtist();
            podcast.trackInfoAlbum = trackInfo.getAlbum();
            podcast.trackInfoYear = trackInfo.getYear();
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoTask = null;
        podcast.showDialog(2);
    }
}
