package com.stream.alquran;

final class TrackInfoUpdateTask implements Runnable {
   final Podcast12527 podcast;
   final AudioItem item;

   TrackInfoUpdateTask(Podcast12527 client, AudioItem item) {
      this.podcast = client;
      this.item = item;
   }

   /**
    * Shows track info with only the item's title and description. Artist, album, year and stream
    * fields are blanked so no earlier values remain.
    */
   public final void run() {
      this.podcast.removeDialog(3);
      Podcast12527.access$4200(this.podcast);
      Podcast12527.access$4900(this.podcast);
      this.podcast.trackTitle = this.item.getTitle();
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
      this.podcast.trackShoutcast = "";
      this.podcast.trackDescription = this.item.getDescription();
      Podcast12527.access$4600(this.podcast);
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
