package com.stream.alquran;

/**
 * Shows the track information dialog with data from the playlist item only.
 */
final class TrackInfoRunnable2 implements Runnable {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Streaming item metadata.
     */
    final AudioItem item;

    /**
     * Keeps reference to the parent activity.
     */
    TrackInfoRunnable2(Podcast12523 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows track info.
     */
    @Override
    public final void run() {
        // Remove progress dialog.
        podcast.removeDialog(3);

        // Here the dialog is prepared before the fields are filled; updateTrackInfoViews below
        // pushes them into the views.
        podcast.trackInfoItem = null;

        // Prepare track information dialog.
        podcast.fileLoadTask = null;

        // Show track title and description from the playlist item.
        podcast.trackTitle = item.getTitle();
        // Only the item's title and description are available; all other fields are blanked.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();

        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;

        // Show dialog.
        podcast.showDialog(2);
    } // The run method ends.

}
