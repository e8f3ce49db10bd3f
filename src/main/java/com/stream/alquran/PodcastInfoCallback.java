/*
 * Receives Shoutcast metadata for an item, removes loading dialog 3, fills the podcast's
 * track-info fields and then shows dialog 2. Every field is assigned before showDialog(2) is
 * called.
 */
package com.stream.alquran;

final class PodcastInfoCallback implements MetadataListener {
   final AudioItem item;
   final Podcast12533 podcast;

   PodcastInfoCallback(Podcast12533 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(ShoutcastMetadata metadata) {
      this.podcast.removeDialog(3);
      this.podcast.trackInfoItem = null;
      // A null result or the empty metadata instance gives only the item title and an empty
      // Shoutcast text.
      if(metadata != null && metadata != ShoutcastMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // A non-empty song title goes after a blank line, for example "Episode 1", then an empty
         // line, then "Song".
         if(metadata.getSongTitle().length() > 0) {
            this.podcast.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            this.podcast.trackInfoTitle = this.item.getTitle();
         }

         // Builds one line each for online or offline status (any nonzero status counts as
         // online), current and unique listeners, peak listeners, maximum listeners and bitrate.
         this.podcast.trackInfoShoutcast = new StringBuilder()
               .append(metadata.getStatus() != 0 ? this.podcast.getString(R.string.metadata_status_online)
               : this.podcast.getString(R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.podcast.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()),
               Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
               .append(this.podcast.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
               .append(this.podcast.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
               .append(this.podcast.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
      } else {
         this.podcast.trackInfoTitle = this.item.getTitle();
         this.podcast.trackInfoShoutcast = "";
      }

      // This path has no artist, album or year, so they are blanked to avoid showing a previous
      // item's values.
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoDescription = this.item.getDescription();
      // The scroll offset returns to the top for the new dialog.
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      // Clearing the task marks the lookup as done, so PodcastCancelTaskListener has nothing left
      // to cancel.
      this.podcast.trackInfoTask = null;
      this.podcast.showDialog(2);
   }
}
