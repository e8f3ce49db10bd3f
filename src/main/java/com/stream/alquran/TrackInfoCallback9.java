/*
 * Listener that keeps the screen and the item it was made for. When metadata arrives, it copies
 * the artist, album and year tags into the screen's track-info fields, together with the item's
 * own title and description. It then clears the pending item and task and shows dialog 2.
 */
package com.stream.alquran;

/**
 * Runs when metadata arrives: swaps the loading dialog 3 for the track info dialog 2.
 */
final class TrackInfoCallback9
  implements MetadataListener3
{
  final Podcast12536 podcast;
  final AudioItem item;

  TrackInfoCallback9(Podcast12536 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.pendingItem = null;
    // The title always comes from the item, never from the tags, so the dialog shows the playlist
    // title even when the file carries its own.
    this.podcast.trackInfoTitle = this.item.getTitle();
    // A null result still opens the dialog, with only the title and description filled in.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.getArtist();
      this.podcast.trackInfoAlbum = trackInfo.getAlbum();
      this.podcast.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // Tag data carries no stream text, so this field is blanked on every path.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    this.podcast.trackInfoScrollY = 0;
    // Set before showing; ClearFlagOnCancel and ClearFlagOnClick clear it again when the dialog closes.
    this.podcast.showingTrackInfo = true;
    this.podcast.trackTask = null;
    this.podcast.showDialog(2);
  }
}
