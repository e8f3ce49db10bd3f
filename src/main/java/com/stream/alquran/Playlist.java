/*
 * Holds one podcast's ordered AudioItem list with a cursor into it, plus the playback modes that
 * move that cursor. moveToNext and previous change currentIndex according to shuffleMode and
 * repeatMode, while setCurrentIndex, getCurrentItem and the lookups read it. Every index reader
 * goes through isValidIndex, so an out-of-range index or -1 yields null or false instead of
 * throwing. Fields are package-private and are set directly by code in the same package.
 */
package com.stream.alquran;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The track list of one podcast: the items, the current index (-1 = none), shuffle and repeat
 * modes, the playback state copied from the service, the identity strings (id, title, owner
 * Episode class) and the feed metadata that the playlist managers carry over. Built by
 * PlaylistExpander and read back by PlaylistFileStore.
 */
public class Playlist {

    /** Track-type word of an entry that PlaylistExpander expands from its RSS feed. */
    static final String TYPE_PODCAST = "podcast";

    /**
     * One Random is shared by every playlist and used only for shuffle in moveToNext.
     */
    private static final Random random = new Random();

    String id;
    String title;
    String ownerClass;
    ExpandMode expandMode = ExpandMode.MANUAL;
    /**
     * getTracks returns this same list, not a copy, so changes made through it change the
     * playlist.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Stays -1 until a valid index is set or moveToNext or previous runs on a non-empty list.
     */
    int currentIndex = -1;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackState state = PlaybackState.Stopped;

    // Feed metadata
    String description;
    String imageUrl;
    String category;
    String language;
    String link;
    String author;
    String createdTime;
    String lastModified;
    String annotation;
    String info;
    String ordering;
    String trackType;
    int playMode;

    Playlist() {
    }

    /**
     * True when an entry of the track-types array names a podcast feed, which the playlist
     * manager must EXPAND (and may LOAD from its saved file) instead of building in place.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesId);
        String[] files = resources.getStringArray(trackFilesId);
        // Entries are paired by position and the walk stops at the shorter array. Both strings are
        // trimmed, so " podcast " with file "feed" matches, while "podcast" with a blank file does
        // not.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i].trim()) && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The asset folder: the first part of the id ("Podcast12515/..." gives "Podcast12515"). */
    public String getFolder() {
        // No id, or an id without a slash, has no folder.
        if (id == null || id.indexOf('/') < 0) {
            return null;
        }
        return id.substring(0, id.indexOf('/'));
    }

    /** Class name of the Episode activity that shows this playlist. */
    public String getOwnerClass() {
        return ownerClass;
    }

    /**
     * Tested with contains() on an Episode class name when the owner class is not known (an
     * expanded or loaded playlist): the folder ("Podcast12515"), else the owner's simple name, else
     * "/", which no class name contains.
     */
    public String getOwnerTag() {
        if (getFolder() != null) {
            return getFolder();
        }
        // lastIndexOf gives -1 when there is no dot, so the whole name is kept; "com.a.B" gives
        // "B".
        return ownerClass != null ? ownerClass.substring(ownerClass.lastIndexOf('.') + 1) : "/";
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes, including -1, are ignored, so this cannot clear the current track.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never the current index, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < tracks.size(); i++) {
                // The first match wins when URIs repeat; uri.equals returns false for items with a
                // null URI.
                if (uri.equals(tracks.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean containsUri(String uri) {
        return indexOfUri(uri) != -1;
    }

    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < tracks.size(); i++) {
                // Matching depends on AudioItem.equals; the first equal item wins.
                if (item.equals(tracks.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Same playlist (same id), e.g. the one the service is playing; other may be null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && isSamePlaylist(other.id);
    }

    public boolean isSamePlaylist(String otherId) {
        // Two playlists with null ids are never the same.
        return id != null && id.equals(otherId);
    }

    /** The very same playlist object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setPlayerState(PlaybackState state) {
        // null is ignored, keeping the last state.
        if (state != null) {
            this.state = state;
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    /**
     * Moves to the next track: a random other one when shuffling; past the last track only when
     * repeating all tracks. An automatic advance stays on the track when repeating one track.
     */
    public void moveToNext(AdvanceMode mode) {
        int count = tracks.size();
        // On an empty list nothing changes, and currentIndex stays as it was.
        if (count == 0) {
            return;
        }
        // Repeat-one holds only while the current index is valid; a MANUAL skip still moves on.
        if (mode != AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // nextInt(count - 1) draws from all slots but one and shifts draws at or above the
            // current index up by one, so the same track is never picked again. With 5 tracks at
            // index 2, a draw of 1 stays 1 and a draw of 2 becomes 3.
            int next = random.nextInt(count - 1);
            currentIndex = (next >= currentIndex) ? next + 1 : next;
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex < 0) {
            currentIndex = 0;
        }
    }

    /** Moves to the previous track; before the first only when repeating all tracks. */
    public void previous() {
        int count = tracks.size();
        if (count == 0) {
            return;
        }
        // From index 3 it goes to 2. From 0 or -1 it wraps to the last track under repeat-all and
        // otherwise lands on 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
        } else {
            currentIndex = 0;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    public String getLink() {
        return link;
    }

    public String getAuthor() {
        return author;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getAnnotation() {
        return annotation;
    }

    public String getInfo() {
        return info;
    }

    public String getOrdering() {
        return ordering;
    }

    public String getTrackType() {
        return trackType;
    }

    public int getPlayMode() {
        return playMode;
    }
}
