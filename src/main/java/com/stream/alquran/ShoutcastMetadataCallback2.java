/*
 * Turns Shoutcast stream metadata into the track info shown in dialog 2. It closes dialog 3 and
 * clears the pending item, then builds the title and a multi-line status block from the metadata,
 * or falls back to the bare title when the metadata is null or the empty value. Artist, album and
 * year are blanked, the description comes from the item, and the current task is cleared before
 * the dialog opens.
 */
package com.stream.alquran;

final class ShoutcastMetadataCallback2 implements MetadataListener {
   final Podcast12531 podcast;
   final AudioItem item;

   ShoutcastMetadataCallback2(Podcast12531 podcast, AudioItem item){
      this.podcast=podcast;
      this.item=item;
   }

   @Override
   public final void onMetadataLoaded(ShoutcastMetadata data) {
      podcast.removeDialog(3);
      podcast.trackInfoItem = null;
      if ((data != null) && (data != ShoutcastMetadata.empty())) {
         String eol = System.getProperty("line.separator");
         if (data.getSongTitle().length() > 0) {
            // A song title is appended after a blank line, so the text reads item title, empty
            // line, song title.
            podcast.trackInfoTitle = (item.getTitle() + eol + eol + data.getSongTitle());
         }
         else {
            podcast.trackInfoTitle = item.getTitle();
         }
         // A non-zero status reads as online; every status line except the final bitrate line ends
         // with the platform line separator.
         String status = data.getStatus() != 0 ? podcast.getString(R.string.metadata_status_online) : podcast.getString(R.string.metadata_status_offline);
         status = status + eol;
         status = status + podcast.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(data.getCurrentListeners()), Integer.valueOf(data.getUniqueListeners()) }) + eol;
         status = status + podcast.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(data.getPeakListeners()) }) + eol;
         status = status + podcast.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(data.getMaxListeners()) }) + eol;
         status = status + podcast.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(data.getBitrate())});
         podcast.trackInfoShoutcast = status;
      }
      else {
         podcast.trackInfoTitle = item.getTitle();
         podcast.trackInfoShoutcast = "";
      }
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoDescription = item.getDescription();
      podcast.trackInfoScrollY = 0;
      podcast.showingTrackInfo = true;
      podcast.currentTask = null;
      podcast.showDialog(2);
   }
}
