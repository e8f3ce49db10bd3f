package com.stream.alquran;

final class PlainTrackInfoTask2 implements Runnable {
   final Podcast12531 podcast;
   final AudioItem item;

   PlainTrackInfoTask2(Podcast12531 podcast, AudioItem item){
      this.podcast=podcast;
      this.item=item;
   }

   /**
    * Shows only the item's title and description. The status is updated before the fields are set.
    */
   public final void run() {
      podcast.removeDialog(3);
      Podcast12531.resetTrackInfo(podcast);
      Podcast12531.updateTrackInfoStatus(podcast);
      podcast.trackInfoTitle = item.getTitle();
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();
      Podcast12531.bindTrackInfo(podcast);
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
