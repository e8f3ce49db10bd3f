/*
 * Listener that fills the podcast's track fields from loaded metadata. It removes dialog 3, clears
 * the pending item and task, marks the info as showing and shows dialog 2.
 */
package com.stream.alquran;

/**
 * Receives track metadata and displays a formatted info dialog.
 */
class TrackInfoCallback6 implements MetadataListener3 {

    final Podcast12528 podcast;
    final AudioItem item;

    TrackInfoCallback6(Podcast12528 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.trackTitle = item.getTitle();

        // A null TrackInfo leaves artist, album and year blank. The title and description always
        // come from the item itself.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.getArtist();
            podcast.trackAlbum = trackInfo.getAlbum();
            podcast.trackYear = trackInfo.getYear();
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        // The Shoutcast field is always cleared, so values from an earlier stream lookup don't
        // carry over.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();
        // The scroll position is reset so dialog 2 opens at its top.
        podcast.scrollPosition = 0;
        podcast.showingTrackInfo = true;
        podcast.currentTask = null;
        podcast.showDialog(2);
    }
}
