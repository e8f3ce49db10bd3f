/*
 * Removes dialog 3, clears the pending track-info lookup and fills the podcast screen's track-info
 * fields from the item alone, with empty artist, album, year and Shoutcast text, then shows dialog
 * 2.
 */
package com.stream.alquran;

final class TrackInfoUpdateTask implements Runnable {
   final Podcast12527 podcast;
   final AudioItem item;

   TrackInfoUpdateTask(Podcast12527 client, AudioItem item) {
      this.podcast = client;
      this.item = item;
   }

   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.trackInfoItem = null;
      this.podcast.trackInfoTask = null;
      this.podcast.trackInfoTitle = this.item.getTitle();
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      // Resetting the saved scroll offset makes the dialog open at its top rather than where the
      // last one was left.
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
