/*
 * Icon store backed by a Picasso LruCache of bitmaps, keyed by the icon index as a decimal string,
 * for example 7 as "7". Drawables are turned into bitmaps on the way in and wrapped back into
 * BitmapDrawable objects on the way out, using the context's resources.
 */
package com.stream.alquran;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class BitmapDrawableCache implements IconStore {
    /**
     * Held weakly so this cache does not keep the context from being collected; once the context
     * is gone, getDrawable returns null.
     */
    private WeakReference contextRef;
    private final LruCache cache;

    public BitmapDrawableCache(Context paramContext) {
        contextRef = null;
        cache = new LruCache(paramContext);
        contextRef = new WeakReference(paramContext);
    }

    @Override
    public final Drawable getDrawable(int paramInt) {
        Bitmap localBitmap = cache.get(Integer.toString(paramInt));
        Context localContext;
        Resources localResources;
        if (contextRef != null && (localContext = (Context) contextRef.get()) != null) {
            localResources = localContext.getResources();
        } else {
            localResources = null;
        }
        // Each call makes a new BitmapDrawable around the cached bitmap. It returns null when
        // either the bitmap or the resources are missing.
        return localBitmap != null && localResources != null ? new BitmapDrawable(localResources, localBitmap) : null;
    }

    @Override
    public final void putDrawable(int paramInt, Drawable paramDrawable) {
        Bitmap localBitmap;
        if (paramDrawable instanceof BitmapDrawable) {
            localBitmap = ((BitmapDrawable) paramDrawable).getBitmap();
        } else {
            // Render any other drawable into a bitmap of at least 1x1 pixels
            int i = paramDrawable.getIntrinsicWidth();
            // A drawable with no intrinsic size, such as a colour fill that reports -1, is drawn
            // into a 1 by 1 bitmap.
            if (i <= 0) {
                i = 1;
            }
            int j = paramDrawable.getIntrinsicHeight();
            if (j <= 0) {
                j = 1;
            }
            localBitmap = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(localBitmap);
            // Bounds must be set before draw, or the drawable paints into its previous or empty
            // bounds.
            paramDrawable.setBounds(0, 0, localCanvas.getWidth(), localCanvas.getHeight());
            paramDrawable.draw(localCanvas);
        }
        if (localBitmap != null) {
            LruCache localLruCache = cache;
            String str = Integer.toString(paramInt);
            localLruCache.set(str, localBitmap);
        }
    }

    @Override
    public final boolean hasDrawable(int paramInt) {
        LruCache localLruCache = cache;
        String str = Integer.toString(paramInt);
        // True if a bitmap is cached at this moment; the LRU entry may still be evicted before a
        // later getDrawable.
        return localLruCache.get(str) != null;
    }
}
