/*
 * Each setter stores one tag string as given, null included, and returns the builder so calls can
 * be chained. build passes whatever is stored to TrackInfo, so unset tags arrive as null.
 */
package com.stream.alquran;

/**
 * Collects the tags MediaMetadataRetriever returns and makes a TrackInfo of them.
 */
public final class MediaMetadataBuilder {

    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public MediaMetadataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public MediaMetadataBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public MediaMetadataBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    public MediaMetadataBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    public MediaMetadataBuilder setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public MediaMetadataBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    public TrackInfo build() {
        // Argument order is title, artist, album, year, duration, genre. Each build makes a new
        // TrackInfo from the current values, so the builder can be reused.
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
