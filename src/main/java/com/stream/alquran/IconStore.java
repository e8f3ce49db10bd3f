package com.stream.alquran;

import android.graphics.drawable.Drawable;

/**
 * The store for icon drawables.
 */
public interface IconStore {

    /**
     * Indicating if a drawable is stored for the given resource
     * identifier.
     *
     * @param icon      the icon resource id
     * @return true, if a drawable is available
     */
    boolean hasDrawable(final int icon);

    /**
     * Returning the drawable image stored for the given icon
     * or null if not available.
     *
     * @param icon      the icon resource id
     * @return the drawable image, or null
     */
    Drawable getDrawable(final int icon);

    /**
     * Storing a drawable image for the given icon.
     *
     * @param icon      the icon resource id
     * @param drawable  the drawable image to store
     */
    void putDrawable(final int icon,
                            final Drawable drawable);
}
