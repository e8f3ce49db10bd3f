/*
 * Listener that builds the track info for an item from Shoutcast metadata. It removes dialog 3 and
 * clears infoItem. It then fills the podcast's trackInfo fields with the item's title and
 * description, adding the song title and a status, listener and bitrate summary when metadata is
 * present. Finally it resets the scroll, marks the info as showing, clears infoLoadTask and shows
 * dialog 2.
 */
package com.stream.alquran;

/**
 * Receives Shoutcast stream metadata and populates the track info dialog.
 */
class StreamInfoCallback4 implements MetadataListener {

    final Podcast12529 podcast;
    final AudioItem item;

    StreamInfoCallback4(Podcast12529 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata) {
        podcast.removeDialog(3);
        podcast.infoItem = null;

        // A null result and the ShoutcastMetadata.empty() instance (compared by reference) both
        // fall back to the item's own title and description.
        if (shoutcastMetadata == null || shoutcastMetadata == ShoutcastMetadata.empty()) {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoDescription = item.getDescription();
        } else {
            // The platform line separator joins all multi-line text here.
            String lineSeparator = System.getProperty("line.separator");

            // An empty song title keeps the plain item title. Otherwise the song goes after a
            // blank line, so title "A" and song "B" give "A", an empty line, then "B".
            if (shoutcastMetadata.getSongTitle().length() <= 0) {
                podcast.trackInfoTitle = item.getTitle();
            } else {
                podcast.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + shoutcastMetadata.getSongTitle();
            }

            String shoutcastStatus;
            // Any nonzero status counts as online.
            if (shoutcastMetadata.getStatus() != 0) {
                shoutcastStatus = podcast.getString(R.string.metadata_status_online);
            } else {
                shoutcastStatus = podcast.getString(R.string.metadata_status_offline);
            }

            // The listener counts are boxed as format arguments for the string resources.
            String listenersText = podcast.getString(R.string.metadata_current_listeners,
                Integer.valueOf(shoutcastMetadata.getCurrentListeners()),
                Integer.valueOf(shoutcastMetadata.getUniqueListeners()));
            String peakText = podcast.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastMetadata.getPeakListeners()));
            String maxText = podcast.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastMetadata.getMaxListeners()));
            String bitrateText = podcast.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastMetadata.getBitrate()));

            // Five lines are joined with no trailing separator: status, current listeners, peak,
            // max and bitrate.
            podcast.trackInfoShoutcast = new StringBuilder()
                .append(shoutcastStatus)
                .append(lineSeparator)
                .append(listenersText)
                .append(lineSeparator)
                .append(peakText)
                .append(lineSeparator)
                .append(maxText)
                .append(lineSeparator)
                .append(bitrateText)
                .toString();

            // Artist, album and year stay blank for streams even when metadata exists.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoDescription = item.getDescription();
        }

        // The fields are all set before showDialog, so the dialog reads complete values and opens
        // scrolled to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.infoLoadTask = null;
        podcast.showDialog(2);
    }
}
