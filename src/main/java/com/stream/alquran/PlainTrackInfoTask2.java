/*
 * Shows Podcast12531 track info built only from the item's title and description: closes dialog 3,
 * clears the current task and item, blanks artist, album, year and Shoutcast fields, resets
 * scroll, marks the info as showing and opens dialog 2.
 */
package com.stream.alquran;

final class PlainTrackInfoTask2 implements Runnable {
   final Podcast12531 podcast;
   final AudioItem item;

   PlainTrackInfoTask2(Podcast12531 podcast, AudioItem item){
      this.podcast=podcast;
      this.item=item;
   }

   public final void run() {
      podcast.removeDialog(3);
      podcast.trackInfoItem = null;
      podcast.currentTask = null;
      podcast.trackInfoTitle = item.getTitle();
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
