/*
 * Static-only wrapper around android.graphics.Color.parseColor; the private constructor keeps it
 * from being instantiated.
 */
package com.stream.alquran;

import android.graphics.Color;

public final class ColorParser {

    private ColorParser() {
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException for
     * anything else.
     */
    public static int parseColor(final String colorString) {
        return Color.parseColor(colorString);
    }
}
