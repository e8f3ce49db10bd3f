/*
 * Runnable bound to one screen and one item. When run, it clears the screen's pending item and
 * task, writes placeholder track-info fields taken from the item alone, and swaps the loading
 * dialog 3 for dialog 2.
 */
package com.stream.alquran;

/**
 * Fallback when metadata can't be read: dialog 2 opens with the item's title and description, all
 * other fields blank.
 */
final class ShowTrackInfoTask3
  implements Runnable
{
  final Podcast12536 podcast;
  final AudioItem item;

  ShowTrackInfoTask3(Podcast12536 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The loading dialog is removed first, so it and dialog 2 are never left open together.
    this.podcast.removeDialog(3);
    this.podcast.pendingItem = null;
    this.podcast.trackTask = null;
    this.podcast.trackInfoTitle = this.item.getTitle();
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.getDescription();
    // Reset to 0 so the new dialog does not reuse the scroll offset of an earlier one.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
