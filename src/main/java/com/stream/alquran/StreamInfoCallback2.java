/*
 * Receives stream metadata for an item on Podcast12517 and fills the screen's track-info fields
 * before showing dialog 2. It first removes dialog 3 and clears trackInfoItem. It then builds a
 * title and a multi-line status text from the metadata, blanks artist, album and year, and copies
 * the item's description. Finally it resets the scroll to the top and clears pendingTask.
 */
package com.stream.alquran;

final class StreamInfoCallback2 implements MetadataListener
{
	final Podcast12517 podcast;
	final AudioItem item;

	StreamInfoCallback2(Podcast12517 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata)
	{
		podcast.removeDialog(3);
		podcast.trackInfoItem = null;

		// Null metadata, or the shared empty object (compared by reference), yields just the item
		// title and an empty status text.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String separator = System.getProperty("line.separator");

			// With a song title, e.g. item "Radio" and song "Song", the title becomes Radio, two
			// line separators, then Song.
			if (metadata.getSongTitle().length() > 0)
			{
				StringBuilder builder = new StringBuilder();
				builder.append(item.getTitle());
				builder.append(separator);
				builder.append(separator);
				builder.append(metadata.getSongTitle());

				podcast.trackInfoTitle = builder.toString();
			}
			else
			{
				podcast.trackInfoTitle = item.getTitle();
			}

			String significance = (metadata.getStatus() != 0) ?
					podcast.getString(R.string.metadata_status_online) :
						podcast.getString(R.string.metadata_status_offline);

			StringBuilder builder = new StringBuilder();
			builder.append(significance).append(separator)
			.append(podcast.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(separator)
			.append(podcast.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(separator)
			.append(podcast.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(separator)
			.append(podcast.getString(R.string.metadata_bitrate, metadata.getBitrate()));

			podcast.trackInfoShoutcast = builder.toString();
		}
		else
		{
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}

		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";

		podcast.trackInfoDescription = item.getDescription();

		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTask = null;
		podcast.showDialog(2);
	}
}
