package com.stream.alquran;

import android.content.Context;

/**
 * Reads the network state through NetworkUtils.
 */
public final class ConnectionUtils {

    // following function returns true unless a network is available
    public static boolean isOffline(Context context) {

        return !NetworkUtils.isNetworkAvailable(context);
    }
}
