/*
 * Handles the result of a stream metadata fetch for one AudioItem by writing the trackInfo fields
 * of its Podcast12535 screen and then showing dialog 2, which reads them. The podcast and item are
 * fixed at construction, so one instance serves one request. Both branches set every trackInfo
 * field, so nothing from an earlier item survives.
 */
package com.stream.alquran;

final class InfoCallback implements MetadataListener {

    final Podcast12535 podcast;
    final AudioItem item;

    InfoCallback (Podcast12535 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onMetadataLoaded(ShoutcastMetadata metadata) {

        // Closes dialog 3 before the results are shown in dialog 2.
        this.podcast.removeDialog(3);

        this.podcast.trackInfoItem = null;

        // Both null and the shared empty instance fall back to the item title with no stream
        // details. The comparison is by reference, not equals().
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {

            // The platform line separator goes between every line of the title and of the status
            // block.
            String newLine = System.getProperty("line.separator");

            // The song title follows a blank line, e.g. "Station" + sep + sep + "Song". An empty
            // song title leaves the item title alone.
            if (metadata.getSongTitle().length() > 0)
                this.podcast.trackInfoTitle = this.item.getTitle() + newLine + newLine + metadata.getSongTitle();
            else
                this.podcast.trackInfoTitle = this.item.getTitle();

            String status;

            // Any non-zero status counts as online.
            if (metadata.getStatus() != 0)
                status = this.podcast.getString(R.string.metadata_status_online);
            else
                status = this.podcast.getString(R.string.metadata_status_offline);

            // Five lines: status, the current/unique listener line with two numbers, then peak,
            // maximum and bitrate, each filled through getString format arguments.
            this.podcast.trackInfoShoutcast = status + newLine +
                    this.podcast.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine +
                    this.podcast.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine +
                    this.podcast.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine +
                    this.podcast.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        else {
            this.podcast.trackInfoTitle = this.item.getTitle();
            this.podcast.trackInfoShoutcast = "";
        }

        // Stream metadata supplies no artist, album or year, so these fields stay empty on both
        // branches.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoDescription = this.item.getDescription();

        // The scroll offset restarts at 0 for the new text.
        this.podcast.trackInfoScrollY = 0;

        this.podcast.showingTrackInfo = true;
        // The finished task reference is dropped before the dialog is shown.
        this.podcast.pendingTask = null;
        this.podcast.showDialog(2);
    }
}
