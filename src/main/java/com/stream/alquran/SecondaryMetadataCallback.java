/*
 * Receives the result of Podcast12527's track info lookup for one AudioItem. It fills the screen's
 * track info fields from the item and the result, then opens dialog 2.
 */
package com.stream.alquran;

/**
 * It clears both trackInfoItem and trackInfoTask, so the lookup counts as finished before the
 * dialog opens.
 */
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
      this.podcast.trackInfoItem = null;
      this.podcast.trackInfoTitle = this.item.getTitle();
      // A null result still opens the dialog. Artist, album and year are blanked so no earlier
      // track's values remain.
      if(info != null) {
         this.podcast.trackInfoArtist = info.getArtist();
         this.podcast.trackInfoAlbum = info.getAlbum();
         this.podcast.trackInfoYear = info.getYear();
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      // The Shoutcast field is always blank here, whatever the result holds.
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      // A new item always opens at the top.
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      // With the task cleared, a later cancel through ProgressCancelListener finds nothing to
      // cancel.
      this.podcast.trackInfoTask = null;
      this.podcast.showDialog(2);
   }
}
