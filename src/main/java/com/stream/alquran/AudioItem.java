/*
 * Carries a track's metadata between the screens and AudioService; AudioItemBuilder builds it and
 * Parcels carry it. The URI is never null, and the URI alone decides whether two items are the
 * same track. The stored kind defaults to URI and is resolved through SourceType.of on every
 * query, so all the is... checks go through getSource.
 */
package com.stream.alquran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable: a changed copy is made with new AudioItemBuilder(item).
 * The URI is the key of the track in the audio cache. Its kind (getSource) is a remote file, a
 * live stream, a bundled asset (a name under the playlist folder), a local file, or unavailable.
 */
public class AudioItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new AudioItemCreator();
    /**
     * Built from an empty builder, so its URI is "" and its kind is URI.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    final String url;
    final String title;
    final String artist;
    final String album;
    final String genre;
    final String artworkUrl;
    final String description;
    final String date;
    final String year;
    final SourceType sourceType;
    final int duration;

    AudioItem(AudioItemBuilder builder, byte unused) {
        // Null becomes "" so getUri never returns null and isSameAs can call equals without a
        // check.
        url = builder.url != null ? builder.url : "";
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        genre = builder.genre;
        artworkUrl = builder.artworkUrl;
        description = builder.description;
        date = builder.date;
        year = builder.year;
        // A missing kind becomes URI, which getSource turns into a concrete kind from the address.
        sourceType = builder.sourceType != null ? builder.sourceType : SourceType.URI;
        duration = builder.duration;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; any change must be made on
     * both sides.
     */
    AudioItem(Parcel in, byte unused) {
        url = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        artworkUrl = in.readString();
        description = in.readString();
        date = in.readString();
        year = in.readString();
        // The kind travels by enum name and is never null here, since the builder constructor
        // always sets it.
        sourceType = SourceType.valueOf(in.readString());
        duration = in.readInt();
    }

    /** The shared item that stands for "no item"; compared with ==. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // isSame(null, null) is true and isSame(null, x) is false; otherwise it is a.isSameAs(b),
        // so two different objects with one URI are the same track.
        return a == null ? b == null : a.isSameAs(b);
    }

    /** Same track: the same URI (titles change while a stream plays). */
    public boolean isSameAs(AudioItem other) {
        return other != null && (other == this || url.equals(other.url));
    }

    public String getUri() {
        return url;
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

    public String getDescription() {
        return description;
    }

    /** Publication date as the feed gives it (see DateParser); may be null. */
    public String getDate() {
        return date;
    }

    public String getYear() {
        return year;
    }

    /** Duration in seconds, 0 when unknown. */
    public int getDuration() {
        return duration;
    }

    /** The item's kind; a URI item gets the kind its address implies. */
    public SourceType getSource() {
        // Recomputed on every call; nothing is cached.
        return SourceType.of(sourceType, url);
    }

    /** On the network: a remote file or a live stream (callers exclude streams themselves). */
    public boolean isRemote() {
        SourceType source = getSource();
        // Both network kinds count, so a caller that must not treat a live stream as a file checks
        // isStream as well.
        return source == SourceType.REMOTE || source == SourceType.STREAM;
    }

    public boolean isLocal() {
        return getSource() == SourceType.LOCAL;
    }

    /** Bundled with the app, opened under the playlist's asset folder. */
    public boolean isAsset() {
        return getSource() == SourceType.ASSET;
    }

    public boolean isStream() {
        return getSource() == SourceType.STREAM;
    }

    public boolean isUnavailable() {
        return !getSource().isAvailable();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(artworkUrl);
        out.writeString(description);
        out.writeString(date);
        out.writeString(year);
        out.writeString(sourceType.name());
        out.writeInt(duration);
    }
}
