/*
 * Fills Podcast12530's track-info fields from loaded tag data and opens dialog 2: artist, album
 * and year come from the info or are blanked when it is null, the Shoutcast text is cleared,
 * scroll resets to the top, and the pending item and task are dropped.
 */
package com.stream.alquran;

final class TrackInfoCallback7 implements MetadataListener3 {
   final Podcast12530 podcast;
   final AudioItem item;

   TrackInfoCallback7(Podcast12530 podcast, AudioItem item){
      this.podcast=podcast;
      this.item=item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo info) {
      podcast.removeDialog(3);
      podcast.trackInfoItem = null;
      podcast.trackInfoTitle = item.getTitle();
      if (info != null) {
         podcast.trackInfoArtist = info.getArtist();
         podcast.trackInfoAlbum = info.getAlbum();
         podcast.trackInfoYear = info.getYear();
      }
      else {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();
      podcast.trackInfoScrollY = 0;
      podcast.trackInfoShowing = true;
      podcast.trackTask = null;
      podcast.showDialog(2);
   }
}
