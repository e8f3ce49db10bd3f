/*
 * Runnable that shows dialog 2 using only the item's title and description. It first removes
 * dialog 3 and clears the pending item and task. It then blanks the artist, album, year and
 * Shoutcast fields.
 */
package com.stream.alquran;

/**
 * Fallback task that displays basic track info when metadata retrieval fails.
 */
class TrackInfoFallbackTask implements Runnable {

    final Podcast12528 podcast;
    final AudioItem item;

    TrackInfoFallbackTask(Podcast12528 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        podcast.trackInfoItem = null;
        podcast.currentTask = null;

        podcast.trackTitle = item.getTitle();
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();

        // Resetting the scroll and setting showingTrackInfo before showDialog matches what
        // TrackInfoCallback6 does on success.
        podcast.scrollPosition = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
