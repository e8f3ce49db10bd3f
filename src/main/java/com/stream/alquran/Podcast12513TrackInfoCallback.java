/*
 * Receives the tag data loaded for one AudioItem and copies it, together with the item's own title
 * and description, into the Podcast12513 track info fields. The fields are all set before
 * showDialog(2), so the dialog reads the new values.
 */
package com.stream.alquran;

/**
 * Podcast12513: fills the track info fields from tag data for one item, then closes dialog 3 and shows dialog 2.
 */
final class Podcast12513TrackInfoCallback implements MetadataListener3 {

    Podcast12513TrackInfoCallback(Podcast12513 podcast12513, AudioItem audioitem) {
        super();
        podcast = podcast12513;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed rather than dismissed, so Android builds it afresh the next time it
        // is shown.
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        // A null result clears artist, album and year so values from an earlier item never show.
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.getArtist();
            podcast.trackInfoAlbum = trackinfo.getAlbum();
            podcast.trackInfoYear = trackinfo.getYear();
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Tag data has no stream status, so it is always cleared.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        // The info view starts at its top for every new item.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Clearing currentTask marks this load as finished for the activity.
        podcast.currentTask = null;
        podcast.showDialog(2);
    }

    final Podcast12513 podcast;
    final AudioItem item;
}
