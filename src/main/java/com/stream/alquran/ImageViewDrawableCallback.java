package com.stream.alquran;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * A drawable callback, which sets a drawable to the image view.
 */
public final class ImageViewDrawableCallback implements DrawableCallback {

    /** A reference to the associated image view. */
    private final SoftReference<ImageView> imageRef;

    /** A reference to a tag value denoting if the ImageView should be updated or not. */
    private final int tagValue;

    /**
     * Callback to set the loaded drawable to the ImageView.
     *
     * @param imageView the ImageView to set the drawable to
     * @param value     ImageView will get the drawable only if ImageView tag matches given value
     */
    public ImageViewDrawableCallback(final ImageView imageView,
                                     final int value) {
        // A soft reference keeps the view collectable while loading is pending.
        imageRef = new SoftReference<>(imageView);
        tagValue = value;
    }

    @Override
    public void onDrawableLoaded(final Drawable drawable) {
        final ImageView imageView = imageRef.get();

        if (imageView != null) {
            final Object tag = imageView.getTag();

            // The tag must be an Integer equal to tagValue. A view re-tagged for another request
            // keeps its image, and non-Integer tags are ignored.
            if (tag != null
                    && tag instanceof Integer
                    && ((Integer) tag).intValue() == tagValue) {
                // Clearing the tag lets this drawable be applied once. A later callback with the
                // same value no longer matches.
                imageView.setTag(null);
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
