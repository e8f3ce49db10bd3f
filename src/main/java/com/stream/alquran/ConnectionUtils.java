package com.stream.alquran;

import android.content.Context;

/**
 * The result depends only on screen size. No network state is examined.
 */
public final class ConnectionUtils {

    // following function returns true unless a large screen is reported
    public static boolean isOffline(Context context) {

        return !DisplayUtils.isLargeScreen(context);
    }
}
