package com.stream.alquran;

import android.graphics.drawable.Drawable;

/**
 * Callback method for drawable loading.
 */
public interface DrawableCallback {

    /**
     * Called when drawable is loaded.
     *
     * @param drawable the loaded drawable or null
     */
    void onDrawableLoaded(Drawable drawable);
}
