package com.stream.alquran;

/**
 * Fills the info dialog from a track's tags for one item and shows it.
 */
final class PodcastTrackInfoCallback2 implements MetadataListener3 {
   final AudioItem item;
   final Podcast12533 podcast;

   PodcastTrackInfoCallback2(Podcast12533 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo info) {
      this.podcast.removeDialog(3);
      this.podcast.clearInfoTask();
      this.podcast.infoTitle = this.item.getTitle();
      // With null info, the tag fields are cleared so a previous item's values are not shown.
      if(info != null) {
         this.podcast.infoArtist = info.getArtist();
         this.podcast.infoAlbum = info.getAlbum();
         this.podcast.infoComment = info.getYear();
      } else {
         this.podcast.infoArtist = "";
         this.podcast.infoAlbum = "";
         this.podcast.infoComment = "";
      }

      // Tags carry no server stats, so the stats text is empty.
      this.podcast.infoStats = "";
      this.podcast.infoDescription = this.item.getDescription();
      this.podcast.prepareInfoDialog();
      this.podcast.infoDialogShown = true;
      this.podcast.removeInfoTimeout();
      this.podcast.showDialog(2);
   }
}
