/*
 * Posted to the icon loader's handler when a request hits the cache. It reads the drawable again
 * when it runs, and delivers it only if a listener is set and the drawable is still available.
 */
package com.stream.alquran;

import android.graphics.drawable.Drawable;

final class CachedDrawableDeliveryRunnable implements Runnable {
    final DrawableLoader owner;
    final DrawableRequest request;

    CachedDrawableDeliveryRunnable(DrawableLoader paramDrawableLoader, DrawableRequest paramDrawableRequest) {
        owner = paramDrawableLoader;
        request = paramDrawableRequest;
    }

    @Override
    public final void run() {
        if (request.listener != null) {
            Drawable localDrawable = owner.owner.cache.getDrawable(request.position);
            if (localDrawable != null)
                request.listener.onDrawableLoaded(localDrawable);
        }
    }
}
