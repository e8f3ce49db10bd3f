/*
 * Metadata callback for the Podcast12528 screen. When Shoutcast metadata for an item arrives, it
 * removes dialog 3, fills the screen's track-info fields from the item and the metadata, and shows
 * dialog 2. Absent or empty metadata still opens the dialog, with the item title alone and an
 * empty Shoutcast text.
 */
package com.stream.alquran;

final class PreviewCallback implements MetadataListener {
   final Podcast12528 podcast;
   final AudioItem item;

   PreviewCallback(Podcast12528 client, AudioItem item) {
      this.podcast = client;
      this.item = item;
   }

   public final void onMetadataLoaded(ShoutcastMetadata metadata) {
      this.podcast.removeDialog(3);
      this.podcast.trackInfoItem = null;
      // The empty() value is compared by identity, so only that exact instance counts as empty.
      if(metadata != null && metadata != ShoutcastMetadata.empty()) {
         String ln = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0) {
            // For example, title Radio and song Track A give Radio, a blank line, then Track A.
            this.podcast.trackTitle = this.item.getTitle() + ln + ln + metadata.getSongTitle();
         } else {
            this.podcast.trackTitle = this.item.getTitle();
         }

         StringBuilder sBuilder = new StringBuilder();
         String status;
         // Any non-zero status is reported as online.
         if(metadata.getStatus() != 0) {
            status = this.podcast.getString(R.string.metadata_status_online);
         } else {
            status = this.podcast.getString(R.string.metadata_status_offline);
         }

         // Builds five lines: online status, current and unique listeners, peak listeners, maximum
         // listeners and bitrate, each from a formatted string resource.
         this.podcast.trackShoutcast = sBuilder.append(status).append(ln).append(this.podcast.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(ln).append(this.podcast.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(ln).append(this.podcast.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(ln).append(this.podcast.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())})).toString();
      } else {
         this.podcast.trackTitle = this.item.getTitle();
         this.podcast.trackShoutcast = "";
      }

      // No artist, album or year is filled in by this callback, so these fields are cleared in
      // both cases.
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
      this.podcast.trackDescription = this.item.getDescription();
      this.podcast.scrollPosition = 0;
      this.podcast.showingTrackInfo = true;
      // Clearing currentTask marks the lookup as finished before the dialog is shown.
      this.podcast.currentTask = null;
      this.podcast.showDialog(2);
   }
}
