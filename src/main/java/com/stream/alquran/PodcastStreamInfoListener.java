/*
 * Turns loaded Shoutcast metadata for a stream item into the Podcast12520 track info fields, then
 * removes dialog 3 and opens dialog 2. With metadata, the title gains the current song after a
 * blank line, and a multi-line block lists online status, listeners, peak and maximum listeners,
 * and bitrate. Without metadata, only the item title and an empty block are used.
 */
package com.stream.alquran;

    final class PodcastStreamInfoListener implements MetadataListener {
		final Podcast12520 podcast;
		final AudioItem item;
		
		PodcastStreamInfoListener(Podcast12520 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		
		@Override
		public void onMetadataLoaded(ShoutcastMetadata info) {
			podcast.removeDialog(3);
			Podcast12520.clearTrackInfoItem(podcast);
			
			// A null result and the shared empty() object both take the fallback branch.
			if (info != null && info != ShoutcastMetadata.empty()) {
				String nl = System.getProperty("line.separator");
				
				// e.g. an item titled "Radio" with song "X" gives "Radio", two line separators,
				// then "X"; an empty song leaves just "Radio".
				if (info.getSongTitle().length() > 0) {
					podcast.trackInfoTitle = item.getTitle() + nl + nl + info.getSongTitle();
				} else {
					podcast.trackInfoTitle = item.getTitle();
				}
				
				StringBuilder trackInfoShoutcast = new StringBuilder();
				// Any nonzero status counts as online.
				trackInfoShoutcast.append(info.getStatus() != 0 ? podcast.getString(R.string.metadata_status_online) : 
					podcast.getString(R.string.metadata_status_offline));
				trackInfoShoutcast.append(nl);
				trackInfoShoutcast.append(podcast.getString(R.string.metadata_current_listeners, 
						info.getCurrentListeners(), info.getUniqueListeners()));
				trackInfoShoutcast.append(nl);
				trackInfoShoutcast.append(podcast.getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
				trackInfoShoutcast.append(nl);
				trackInfoShoutcast.append(podcast.getString(R.string.metadata_max_listeners, info.getMaxListeners()));
				trackInfoShoutcast.append(nl);
				trackInfoShoutcast.append(podcast.getString(R.string.metadata_bitrate, info.getBitrate()));
				
				podcast.trackInfoShoutcast = trackInfoShoutcast.toString();
			} else {
				podcast.trackInfoTitle = item.getTitle();
				podcast.trackInfoShoutcast = "";
			}
			
			// Artist, album and year are blanked on this path, so values from an earlier dialog do
			// not show.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoDescription = item.getDescription();
			
			Podcast12520.resetTrackInfoScrollY(podcast);
			podcast.showingTrackInfo = true;
			Podcast12520.clearTrackLoadTask(podcast);
			// The item, the task reference and the scroll offset are reset before dialog 2 opens.
			podcast.showDialog(2);
		}
	}
