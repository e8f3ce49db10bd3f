/*
 * Receives track metadata for an item, removes loading dialog 3, fills the podcast's track-info
 * fields and shows dialog 2.
 */
package com.stream.alquran;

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
      this.podcast.trackInfoItem = null;
      this.podcast.trackInfoTitle = this.item.getTitle();
      // A null result leaves artist, album and year blank.
      if(info != null) {
         this.podcast.trackInfoArtist = info.getArtist();
         this.podcast.trackInfoAlbum = info.getAlbum();
         this.podcast.trackInfoYear = info.getYear();
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      // This path has no stream statistics, so the Shoutcast text is blank.
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.trackInfoTask = null;
      this.podcast.showDialog(2);
   }
}
