/*
 * Parcelable value type for one cache entry, written and read field by field in the order state
 * name, downloaded as 1 or 0, position, path.
 */
package com.stream.alquran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cache record of one URI: its CacheState, whether the file is in the cache, the resume position
 * in ms (negative = none) and the cached file's path.
 */
public class CacheItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new CacheItemCreator();
    /**
     * Built once with the field defaults: NONE, not downloaded, position -1 and an empty path.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    boolean downloaded;
    int position = -1;
    String path = "";

    public CacheItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. valueOf throws IllegalArgumentException for
     * an unknown state name, and the byte parameter is never read.
     */
    CacheItem(Parcel in, byte unused) {
        state = CacheState.valueOf(in.readString());
        downloaded = in.readInt() != 0;
        position = in.readInt();
        path = in.readString();
    }

    /** Shared record of an unknown URI; not to be changed. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return state;
    }

    /** The file is in the cache. */
    public boolean isDownloaded() {
        return downloaded;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(state.name());
        out.writeInt(downloaded ? 1 : 0);
        out.writeInt(position);
        out.writeString(path);
    }
}
