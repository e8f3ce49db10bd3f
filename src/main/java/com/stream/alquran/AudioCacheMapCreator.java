/*
 * Parcelable creator that rebuilds an AudioCacheMap from a parcel and allocates AudioCacheMap
 * arrays of the requested size with null elements.
 */
package com.stream.alquran;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel paramParcel) {
        return new AudioCacheMap(paramParcel, (byte) 0);
    }

    public final Object[] newArray(int paramInt) {
        return new AudioCacheMap[paramInt];
    }
}
