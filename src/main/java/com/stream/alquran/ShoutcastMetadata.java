/*
 * An immutable record of one status reading of a live stream. The package-private constructor
 * takes all seven values at once, and the getters return them unchanged. A single shared instance,
 * with every number 0 and an empty title, stands for a reading that produced no data.
 */
package com.stream.alquran;

/**
 * Server status of a live stream, as a Shoutcast server reports it on its status page
 * (see ProgressTask).
 */
public final class ShoutcastMetadata {

    /**
     * The status here is 0, so the shared empty result also reads as an offline stream to anyone
     * checking getStatus.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, so getSongTitle never returns null and
        // callers can show or append it without a check.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared "no data" result; callers compare it by reference.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** 0 when the stream is offline. */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
