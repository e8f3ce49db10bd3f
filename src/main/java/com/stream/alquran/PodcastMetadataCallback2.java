/*
 * Metadata listener that fills the activity's track info fields from the loaded TrackInfo and the
 * stored audio item, then removes dialog 3 and shows dialog 2.
 */
package com.stream.alquran;

    /**
     * Shows the track info dialog once the track metadata has loaded.
     */
    final class PodcastMetadataCallback2 implements MetadataListener3 {

        final Podcast12529 podcast;
        final AudioItem item;
        
        /**
         * Instantiates a new podcast metadata callback.
         * 
         * @param item
         *                the audio item that this callback is associated with.
         */
        PodcastMetadataCallback2(final Podcast12529 podcast, final AudioItem item) {
            this.podcast = podcast;            
            this.item = item;
        }
        
        @Override
        public final void onMetadataLoaded(final TrackInfo info) {
            // Dialog 3 goes first, and infoItem and infoLoadTask are cleared, so
            // CancelTaskDialogListener later finds no pending load.
            podcast.removeDialog(3);
            
            podcast.infoItem = null;
            podcast.trackInfoTitle = item.getTitle();
            
            // A null result still opens the dialog, with empty artist, album and year and with the
            // item's own title and description.
            if (info != null) {
                podcast.trackInfoArtist = info.getArtist();
                podcast.trackInfoAlbum = info.getAlbum();
                podcast.trackInfoYear = info.getYear();
            }
            
            else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.getDescription();
            // Resets the offset that ScrollToPositionTask4 scrolls to, so the new dialog opens at
            // the top.
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.infoLoadTask = null;
            podcast.showDialog(2);
        }
    }
