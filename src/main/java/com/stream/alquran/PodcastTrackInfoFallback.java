package com.stream.alquran;

/**
 * Shows the info dialog with only the item's title and description. Every tag and stats field is
 * cleared.
 */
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
      this.podcast.clearInfoTask();
      // This runs the same cleanup as the metadata callbacks, before the fields are filled.
      this.podcast.removeInfoTimeout();
      this.podcast.infoTitle = this.item.getTitle();
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoComment = "";
      this.podcast.infoStats = "";
      this.podcast.infoDescription = this.item.getDescription();
      this.podcast.prepareInfoDialog();
      this.podcast.infoDialogShown = true;
      this.podcast.showDialog(2);
   }
}
