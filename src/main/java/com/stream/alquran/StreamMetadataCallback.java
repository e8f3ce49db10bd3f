/*
 * Fills Podcast12531's track-info fields from loaded tag data and opens dialog 2: artist, album
 * and year come from the info or are blanked when it is null, the Shoutcast text is cleared,
 * scroll resets to the top, and the pending item and current task are dropped.
 */
package com.stream.alquran;

final class StreamMetadataCallback implements MetadataListener3 {
   final Podcast12531 podcast;
   final AudioItem item;

   StreamMetadataCallback(Podcast12531 podcast, AudioItem item){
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
      podcast.showingTrackInfo = true;
      podcast.currentTask = null;
      podcast.showDialog(2);
   }
}
