/*
 * Loads one drawable into an ImageView at reduced size. A first decode reads only the pixel
 * dimensions, the loop picks an inSampleSize from them and the screen size, and a second decode
 * with the same Options builds the bitmap.
 */
package com.stream.alquran;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/** Sets a screen's large background image without running out of memory. */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Decodes the drawable at the largest power-of-two reduction that still covers the screen,
     * and sets it on the view. A resource that is no bitmap is set as it is.
     */
    public static void loadImage(final ImageView view, final Resources resources, final int drawableResId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableResId, options);
        // With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth and
        // outHeight, so zero or negative sizes mean the resource could not be read as one.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            view.setImageResource(drawableResId);
            return;
        }
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Clamped to at least 1 so the loop condition eventually fails; with a 0 size it would
        // stay true however far sampleSize doubled.
        final int width = Math.max(1, metrics.widthPixels);
        final int height = Math.max(1, metrics.heightPixels);
        int sampleSize = 1;
        // A 4320x7680 image on a 1080x1920 screen gives 2 (2160x3840), then 4 (1080x1920), and
        // stops before 8 (540 wide).
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // A null result leaves the view as it was.
        final Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableResId, options);
        if (bitmap != null) {
            view.setImageDrawable(new BitmapDrawable(resources, bitmap));
        }
    }
}
