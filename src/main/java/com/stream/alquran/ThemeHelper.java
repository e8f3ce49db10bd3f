/*
 * A class that cannot be instantiated, holding one static hook whose body is empty, so calling it
 * changes no state.
 */
package com.stream.alquran;

import android.app.Activity;

/**
 * Called by each list screen at the end of onCreate. The screens take their theme from the
 * manifest, so there is nothing left to apply here.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static void apply(final Activity activity) {
    }
}
