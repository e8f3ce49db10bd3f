package com.stream.alquran;

/**
 * Receives stream statistics and shows the track information dialog.
 */
final class TrackMetadataCallback implements MetadataListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Shoutcast item metadata.
     */
    final AudioItem item;

    /**
     * Keeps reference to the parent activity and metadata.
     */
    TrackMetadataCallback(Podcast12523 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Removes dialog 3, rebuilds every track field from the stream stats and the item, then shows
     * dialog 2.
     */
    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        // Null and the shared empty metadata, compared by reference, both fall back to the title
        // alone with no station lines.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // Display Shoutcast Track Title.
            String lineSeparator = System.getProperty("line.separator");

            // Append the stream description to the title if present.
            if (metadata.getSongTitle().length() > 0) {
                // Example: title "A" and description "B" give "A", a blank line, then "B".
                podcast.trackTitle = item.getTitle() + lineSeparator +
                        lineSeparator + metadata.getSongTitle();
            } else {
                podcast.trackTitle = item.getTitle();
            }

            // Display shoutcast station information and bitrate.
            podcast.trackShoutcast = (metadata.getStatus() != 0 ?
                    podcast.getString(R.string.metadata_status_online) : podcast.getString(R.string.metadata_status_offline))
                    + lineSeparator + podcast.getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSeparator
                    + podcast.getString(R.string.metadata_peak_listeners,
                    metadata.getPeakListeners()) + lineSeparator + podcast.getString(
                    R.string.metadata_max_listeners, metadata.getMaxListeners()
            ) + lineSeparator + podcast.getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            // Display Shoutcast Track Title.
            podcast.trackTitle = item.getTitle();

            // No station information.
            podcast.trackShoutcast = "";
        }
        // Stream stats carry no artist, album or year, so these are blanked to keep the previous
        // track's values from showing.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackDescription = item.getDescription();

        podcast.trackInfoScrollY = 0;
        // Reset to false by DialogOkListener and DialogCancelListener3.
        podcast.showingTrackInfo = true;

        // Prepare and show track information dialog.
        podcast.fileLoadTask = null;
        podcast.showDialog(2);
    }

}
