/*
 * Fills the podcast's track info fields from stream server metadata and shows dialog 2 after
 * removing dialog 3. Artist, album and year are always blank here, and the description comes from
 * the item.
 */
package com.stream.alquran;

final class MetadataCallback implements MetadataListener {
    final Podcast12525 podcast;
    final AudioItem item;

    MetadataCallback(Podcast12525 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onMetadataLoaded(ShoutcastMetadata shoutcastInfo) {
        int statusResId;
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;

        // Both null and the shared empty instance, compared by reference, fall to the else branch,
        // which shows only the item title and no stream text.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added after one blank line, for example "Title", an empty
            // line, then "Song".
            if (shoutcastInfo.getSongTitle().length() > 0) {
                podcast.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                podcast.trackInfoTitle = item.getTitle();
            }

            StringBuilder shoutcast = new StringBuilder();
            // Any non-zero status picks the online string; zero picks the offline one.
            if (shoutcastInfo.getStatus() != 0) {
                statusResId = R.string.metadata_status_online;
            } else {
                statusResId = R.string.metadata_status_offline;
            }
            // Builds five lines joined by the system line separator: status, current and unique
            // listeners, peak, max and bitrate, each number formatted through its string resource.
            podcast.trackInfoShoutcast = shoutcast
                    .append(podcast.getString(statusResId)).append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_current_listeners, new Object[]{
                            Integer.valueOf(shoutcastInfo.getCurrentListeners()), Integer.valueOf(shoutcastInfo.getUniqueListeners())}))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.getPeakListeners())}))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.getMaxListeners())}))
                    .append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.getBitrate())})).toString();
        } else {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
        }

        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoTask = null;
        podcast.showDialog(2);
    }
}
