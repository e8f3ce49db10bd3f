/*
 * An immutable set of six tag strings, filled once by the package-private constructor; only the
 * first four have getters. A single shared instance with every field null marks a failed read.
 */
package com.stream.alquran;

/**
 * Tags read from a media file by MetadataLoader or MetadataLoadTask. Each value is null when the
 * file does not carry it.
 */
public final class TrackInfo {

    /**
     * Every field is null, so the getters on the failed result answer the same as they would for a
     * file that carries no tags at all.
     */
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /**
     * The shared result of a failed read; callers compare it by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
