/*
 * Mutable holder for AudioItem fields: callers set the fields directly and build() creates the
 * item from them. Strings default to empty, the source type to URI and the duration to 0.
 */
package com.stream.alquran;

public final class AudioItemBuilder
{
  String url = "";
  String title = "";
  String artist = "";
  SourceType sourceType = SourceType.URI;
  String album = "";
  String genre = "";
  String artworkUrl = "";
  int duration = 0;
  String description = "";
  String date = "";
  String year = "";

  public AudioItemBuilder()
  {
  }

  /**
   * Copies all eleven fields of the given item, so a caller can change one field, such as the
   * title, and rebuild.
   */
  public AudioItemBuilder(AudioItem paramAudioItem)
  {
    url = paramAudioItem.url;
    title = paramAudioItem.title;
    artist = paramAudioItem.artist;
    sourceType = paramAudioItem.sourceType;
    album = paramAudioItem.album;
    genre = paramAudioItem.genre;
    artworkUrl = paramAudioItem.artworkUrl;
    duration = paramAudioItem.duration;
    description = paramAudioItem.description;
    date = paramAudioItem.date;
    year = paramAudioItem.year;
  }

  public final AudioItem build() {
    return new AudioItem(this, (byte) 0);
  }
}
