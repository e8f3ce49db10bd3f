/*
 * Fills the podcast's track-info fields from loaded stream metadata for one item, then closes
 * dialog 3 and shows dialog 2. Song title and server statistics are added when metadata arrived;
 * otherwise only the item's title and description are used.
 */
package com.stream.alquran;

final class MetadataCallbackHandler
implements MetadataListener {
    final Podcast12521 podcast;

    final AudioItem item;

    MetadataCallbackHandler(Podcast12521 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;

        // The shared empty metadata instance, compared by reference, is treated like null.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // With item title A and song B, the title becomes A, a blank line, then B, using
                // the platform line separator.
                podcast.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                podcast.trackInfoTitle = this.item.getTitle();
            }

            // The status line reads online for any nonzero status. It is followed by current and
            // unique listeners, peak listeners, maximum listeners and bitrate, one per line.
            podcast.trackInfoShoutcast = (metadata.getStatus() != 0 ? this.podcast.getString(R.string.metadata_status_online) : this.podcast.getString(R.string.metadata_status_offline)) + lineSeparator + this.podcast.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSeparator + this.podcast.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSeparator + this.podcast.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSeparator + this.podcast.getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            podcast.trackInfoTitle = this.item.getTitle();
            podcast.trackInfoShoutcast = "";
        }

        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = this.item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.currentTask = null;
        podcast.showDialog(2);
    }
}
