/*
 * Shows track-info dialog 2 with only the item's title and description, after removing dialog 3,
 * clearing the pending task and blanking every other field.
 */
package com.stream.alquran;

final class PodcastTrackInfoFallback implements Runnable {
   final AudioItem item;
   final Podcast12533 podcast;

   PodcastTrackInfoFallback(Podcast12533 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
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
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
