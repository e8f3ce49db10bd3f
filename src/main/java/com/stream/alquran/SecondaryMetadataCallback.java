package com.stream.alquran;

final class SecondaryMetadataCallback implements MetadataListener3 {
   final Podcast12527 podcast;
   final AudioItem item;

   SecondaryMetadataCallback(Podcast12527 client, AudioItem item) {
      this.podcast = client;
      this.item = item;
   }

   public final void onMetadataLoaded(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.podcast.removeDialog(3);
      Podcast12527.access$4200(this.podcast);
      this.podcast.trackTitle = this.item.getTitle();
      // A null result still opens the dialog. Artist, album and year are blanked so no earlier
      // track's values remain.
      if(info != null) {
         this.podcast.trackArtist = info.getArtist();
         this.podcast.trackAlbum = info.getAlbum();
         this.podcast.trackYear = info.getYear();
      } else {
         this.podcast.trackArtist = "";
         this.podcast.trackAlbum = "";
         this.podcast.trackYear = "";
      }

      this.podcast.trackShoutcast = "";
      this.podcast.trackDescription = this.item.getDescription();
      Podcast12527.access$4600(this.podcast);
      this.podcast.showingTrackInfo = true;
      Podcast12527.access$4900(this.podcast);
      this.podcast.showDialog(2);
   }
}
