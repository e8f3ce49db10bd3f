/*
 * Runnable that shows dialog 2 with track info built only from the audio item. It removes dialog
 * 3, clears the pending-load fields, and empties the artist, album, year and stream summary
 * fields.
 */
package com.stream.alquran;

    /**
     * Runnable task to show the proper track info dialog.
     */
    final class ShowTrackInfoTask implements Runnable {
        
        final Podcast12529 podcast;
        final AudioItem item;
        
        ShowTrackInfoTask(final Podcast12529 podcast, final AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }
        
        @Override
        public final void run() {
            podcast.removeDialog(3);
            podcast.infoItem = null;
            podcast.infoLoadTask = null;
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.getDescription();
            // Zero makes ScrollToPositionTask4 restore the dialog to its top.
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }
