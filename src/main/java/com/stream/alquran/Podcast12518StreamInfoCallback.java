/*
 * Turns a stream metadata lookup into the Podcast12518 track info fields: the item title with an
 * optional song line, a multi-line status block and the item description. Artist, album and year
 * are blanked. It then closes progress dialog 3 and opens info dialog 2 with the scroll reset to
 * the top.
 */
package com.stream.alquran;

/**
 * Podcast12518: Fills the track info fields from stream metadata for one item, then closes dialog 3 and shows
 * dialog 2.
 */
final class Podcast12518StreamInfoCallback implements MetadataListener {

    Podcast12518StreamInfoCallback(Podcast12518 podcast12518, AudioItem audioitem) {
        super();
        podcast = podcast12518;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata shoutcastmetadata) {
        podcast.removeDialog(3);
        // The pending item is cleared first, so the request counts as finished before the dialog
        // shows.
        podcast.trackInfoItem = null;
        // The != against empty() is a reference comparison, not an equality check.
        if (shoutcastmetadata != null && shoutcastmetadata != ShoutcastMetadata.empty()) {
            String s = System.getProperty("line.separator");
            // The song title follows a blank line only when non-empty; title "A" with song "B"
            // gives "A", an empty line, then "B".
            if (shoutcastmetadata.getSongTitle().length() > 0)
                podcast.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(shoutcastmetadata.getSongTitle()).toString();
            else
                podcast.trackInfoTitle = item.getTitle();
            String s1;
            // Any non-zero status counts as online; only 0 gives the offline text.
            if (shoutcastmetadata.getStatus() != 0)
                s1 = podcast.getString(R.string.metadata_status_online);
            else
                s1 = podcast.getString(R.string.metadata_status_offline);
            // One online or offline status line, then listener counts, peak, maximum and bitrate,
            // each on its own line.
            podcast.trackInfoShoutcast = (new StringBuilder()).append(s1).append(s).append(podcast.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(shoutcastmetadata.getCurrentListeners()), Integer.valueOf(shoutcastmetadata.getUniqueListeners())
            })).append(s).append(podcast.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(shoutcastmetadata.getPeakListeners())
            })).append(s).append(podcast.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(shoutcastmetadata.getMaxListeners())
            })).append(s).append(podcast.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(shoutcastmetadata.getBitrate())
            })).toString();
        } else
        {
            // Without metadata only the plain item title remains, and the status block is emptied
            // so text from an earlier stream does not show.
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
        }
        // Stream metadata carries no artist, album or year, so these are always cleared.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.getDescription();
        // Each result opens the dialog scrolled to its top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Clearing currentTask drops the finished lookup; every field the dialog reads has been
        // set by now.
        podcast.currentTask = null;
        podcast.showDialog(2);
    }

    final Podcast12518 podcast;
    final AudioItem item;
}
