package com.stream.alquran;

/**
 * Shows track info with only the item's own title and description, without fetched metadata.
 */
final class PlainTrackInfoTask implements Runnable {
   final Podcast12530 podcast;
   final AudioItem item;

   PlainTrackInfoTask(Podcast12530 podcast, AudioItem item){
      this.podcast=podcast;
      this.item=item;
   }

   public final void run() {
      podcast.removeDialog(3);
      Podcast12530.resetTrackInfo(podcast);
      Podcast12530.updateTrackInfoStatus(podcast);
      // The fields are set after the status update and before binding.
      podcast.trackInfoTitle = item.getTitle();
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();
      Podcast12530.bindTrackInfo(podcast);
      podcast.trackInfoShowing = true;
      podcast.showDialog(2);
   }
}
