/*
 * Metadata listener for the Podcast12530 screen. It builds the track info title and a multi-line
 * stream summary from ShoutcastMetadata and empties the artist, album and year fields. It then
 * removes dialog 3 and shows dialog 2.
 */
package com.stream.alquran;

    /**
     * Shows the track info dialog once the stream metadata has loaded.
     */
    final class PodcastMetadataListener implements MetadataListener {

        final Podcast12530 podcast;
        final AudioItem item;
        
        /**
         * Instantiates a new podcast metadata callback.
         * 
         * @param item
         *                the audio item that this callback is associated with.
         */
        PodcastMetadataListener(final Podcast12530 podcast, final AudioItem item) {
            this.podcast = podcast;            
            this.item = item;
        }
        
        /** 
         *  Sets the Shoutcast metadata for the relevant tags.
         */
        @Override
        public final void onMetadataLoaded(final ShoutcastMetadata meta) {
            podcast.removeDialog(3);
            podcast.trackInfoItem = null;
        
            // Null, or the same object that ShoutcastMetadata.empty returns (compared by
            // reference), falls back to the item title and an empty summary.
            if ((meta == null) || (meta == ShoutcastMetadata.empty())) {
                podcast.trackInfoTitle = item.getTitle();
                podcast.trackInfoShoutcast = "";
            }
            
            else {
                // The platform line separator joins the title parts and the summary lines.
                final String newLine = System.getProperty("line.separator");
                
                if (meta.getSongTitle().length() > 0) {
                    // Example: item title "News" and song title "Song" give "News", a blank line,
                    // then "Song"; an empty song title leaves just "News".
                    podcast.trackInfoTitle = item.getTitle() + newLine + newLine + meta.getSongTitle();
                }
                
                else {
                    podcast.trackInfoTitle = item.getTitle();
                }
                
                final StringBuilder builder = new StringBuilder();
                
                // get the status string.
                if (meta.getStatus() != 0) {
                    // Any non-zero status counts as online; only 0 is shown as offline.
                    builder.append(podcast.getString(R.string.metadata_status_online));
                }
                
                else {
                    builder.append(podcast.getString(R.string.metadata_status_offline));
                }
                
                builder.append(newLine);
                // Each summary line is a formatted string resource; the current and unique
                // listener counts share one line.
                builder.append(podcast.getString(R.string.metadata_current_listeners,
                        meta.getCurrentListeners(), meta.getUniqueListeners()));
                builder.append(newLine);
                builder.append(podcast.getString(R.string.metadata_peak_listeners,
                        meta.getPeakListeners()));
                builder.append(newLine);
                builder.append(podcast.getString(R.string.metadata_max_listeners,
                        meta.getMaxListeners()));
                builder.append(newLine);
                builder.append(podcast.getString(R.string.metadata_bitrate,
                        meta.getBitrate()));
                // The summary has five lines, status, current, peak, maximum and bitrate, with no
                // trailing separator.
                podcast.trackInfoShoutcast = builder.toString();
            }
            
            // Artist, album and year are always empty on this screen.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoDescription = item.getDescription();
            // Resets the stored scroll offset so the dialog opens at the top.
            podcast.trackInfoScrollY = 0;
            // Marks the dialog as showing and clears trackTask before the dialog opens.
            podcast.trackInfoShowing = true;
            podcast.trackTask = null;
            podcast.showDialog(2);            
        }
    }
