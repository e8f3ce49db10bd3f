package com.stream.alquran;

/**
 * Receives track metadata and shows the track information dialog.
 */
final class TrackInfoCallback4 implements MetadataListener3 {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Media item metadata.
     */
    final AudioItem item;

    /**
     * Keeps reference to the parent activity and metadata.
     */
    TrackInfoCallback4(Podcast12523 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Title and description always come from the item; the stream line is blank for this path.
     */
    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        // Remove progress dialog.
        podcast.removeDialog(3);

        // Clear currently displayed metadata.
        podcast.trackInfoItem = null;

        // Display track title.
        podcast.trackTitle = item.getTitle();

        // Null info blanks the artist, album and year rather than keeping the previous values.
        if (info != null) {
            // Display track details.
            podcast.trackArtist = info.getArtist();
            podcast.trackAlbum = info.getAlbum();
            podcast.trackYear = info.getYear();
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        // Get description.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();

        podcast.trackInfoScrollY = 0;
        // Reset to false by DialogOkListener and DialogCancelListener3.
        podcast.showingTrackInfo = true;

        // Prepare and show track information dialog.
        podcast.fileLoadTask = null;
        podcast.showDialog(2);
    }

}
