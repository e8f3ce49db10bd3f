/*
 * Classifies where an AudioItem's audio comes from. fromTrackType maps a playlist word to a
 * constant, and of then resolves the generic URI constant against the actual address. The two
 * predicates let callers tell live streams apart and skip entries that cannot be played.
 */
package com.stream.alquran;

import java.util.Locale;

/**
 * Kind of an AudioItem. The track-type words of the playlist resources ("podcast", "remote",
 * "stream", "asset", "local") name the constants; URI leaves the kind to the item's URI:
 * http, https and rtsp are remote files, "file:" and absolute paths local files, an empty URI is
 * unavailable and any other name a bundled asset under the playlist folder.
 */
public enum SourceType {
    URI, PODCAST, REMOTE, STREAM, ASSET, LOCAL, UNAVAILABLE;

    /** Unknown or empty words give URI. */
    public static SourceType fromTrackType(String trackType) {
        if (trackType != null) {
            // Trimmed and upper-cased with Locale.US, so " stream " matches STREAM even under a
            // locale whose case rules differ, such as Turkish with its dotless i.
            String word = trackType.trim().toUpperCase(Locale.US);
            for (SourceType type : values()) {
                if (type.name().equals(word)) return type;
            }
        }
        return URI;
    }

    /** The kind that URI stands for with the given address; other kinds are returned as they are. */
    static SourceType of(SourceType type, String uri) {
        // A null type is handled like URI and resolved from the address.
        if (type != URI && type != null) return type;
        if (uri == null || uri.length() == 0) return UNAVAILABLE;
        String lower = uri.toLowerCase(Locale.US);
        if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("rtsp:")) return REMOTE;
        if (lower.startsWith("file:") || uri.startsWith("/")) return LOCAL;
        // Every other non-empty address, such as a bare file name, is taken as a bundled asset.
        return ASSET;
    }

    /** A live (Shoutcast) stream: never cached, its track info comes from the stream server. */
    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** A podcast entry is a feed that expansion turns into tracks; it is not played itself. */
    public boolean isAvailable() {
        return this != UNAVAILABLE && this != PODCAST;
    }
}
