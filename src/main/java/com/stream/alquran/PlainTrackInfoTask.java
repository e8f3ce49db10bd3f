/*
 * Shows track info built only from the item's title and description: closes dialog 3, clears the
 * pending task and item, blanks artist, album, year and Shoutcast fields, resets scroll to the
 * top, marks the info as showing and opens dialog 2.
 */
package com.stream.alquran;

final class PlainTrackInfoTask implements Runnable {
   final Podcast12530 podcast;
   final AudioItem item;

   PlainTrackInfoTask(Podcast12530 podcast, AudioItem item){
      this.podcast=podcast;
      this.item=item;
   }

   public final void run() {
      podcast.removeDialog(3);
      podcast.trackInfoItem = null;
      podcast.trackTask = null;
      podcast.trackInfoTitle = item.getTitle();
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();
      podcast.trackInfoScrollY = 0;
      podcast.trackInfoShowing = true;
      podcast.showDialog(2);
   }
}
