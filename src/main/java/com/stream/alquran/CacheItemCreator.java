/*
 * Parcelable creator that rebuilds a CacheItem from a parcel and allocates CacheItem arrays of the
 * requested size with null elements.
 */
package com.stream.alquran;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel paramParcel) {
        return new CacheItem(paramParcel, (byte) 0);
    }

    public final Object[] newArray(int paramInt) {
        return new CacheItem[paramInt];
    }
}
