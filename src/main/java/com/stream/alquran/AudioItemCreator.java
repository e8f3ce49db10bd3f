/*
 * Parcelable creator that rebuilds an AudioItem from a parcel and allocates AudioItem arrays of
 * the requested size with null elements.
 */
package com.stream.alquran;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioItemCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel paramParcel) {
        return new AudioItem(paramParcel, (byte) 0);
    }

    public final Object[] newArray(int paramInt) {
        return new AudioItem[paramInt];
    }
}
