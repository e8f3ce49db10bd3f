/*
 * Worker that drains the IconLoader's pending DrawableRequest queue. A request is served from the
 * icon store when the store already holds the drawable. Otherwise the drawable is read from the
 * icon TypedArray, stored in the cache and delivered. Deliveries are posted to the loader's
 * handler rather than called here, so listeners run on the handler's thread.
 */
package com.stream.alquran;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class DrawableLoader implements Runnable {
    final IconLoader owner;

    private DrawableLoader(IconLoader paramIconLoader) {
        owner = paramIconLoader;
    }

    DrawableLoader(IconLoader paramIconLoader, byte paramByte) {
        this(paramIconLoader);
    }

    @Override
    public final void run() {
        // Synchronized on this loader, so two threads running the same loader never serve requests
        // at once. The queue is read from the front until it is empty.
        synchronized (this) {
            while (owner.entries.size() > 0) {
                DrawableRequest localDrawableRequest1 = (DrawableRequest) owner.entries.remove(0);
                if (localDrawableRequest1 != null) {
                    // Both checks are needed. With BitmapDrawableCache, hasDrawable can be true
                    // while getDrawable gives null because the context is gone, and such a request
                    // falls through to a fresh load.
                    if ((owner.cache.hasDrawable(localDrawableRequest1.position))
                            && (owner.cache.getDrawable(localDrawableRequest1.position) != null)) {
                        CachedDrawableDeliveryRunnable localCachedDrawableDelivery = new CachedDrawableDeliveryRunnable(this, localDrawableRequest1);
                        owner.handler.post(localCachedDrawableDelivery);
                        continue;
                    }
                    Context localContext;
                    if (owner.contextRef != null) {
                        localContext = (Context) owner.contextRef.get();
                    } else {
                        localContext = null;
                    }
                    TypedArray localTypedArray;
                    if (owner.iconsRef != null) {
                        localTypedArray = (TypedArray) owner.iconsRef.get();
                    } else {
                        localTypedArray = null;
                    }
                    // If the array behind iconsRef is gone, reloadIcons rebuilds it from the
                    // context's resources, and the array is read again.
                    if (localTypedArray == null && localContext != null) {
                        Resources localResources = localContext.getResources();
                        owner.reloadIcons(localResources);
                        if (owner.iconsRef != null) {
                            localTypedArray = (TypedArray) owner.iconsRef.get();
                        }
                    }
                    // The index must be at least 0, below 16777215 and below the array length. For
                    // an array of 30 icons, positions 0 to 29 load, and position 30 is skipped
                    // without delivery.
                    if ((localContext != null) && (localTypedArray != null) && (localDrawableRequest1 != null)
                            && (localDrawableRequest1.position >= 0) && (localDrawableRequest1.position < 16777215)
                            && (localDrawableRequest1.position < localTypedArray.length())) {
                        try {
                            Drawable localDrawable1 = localTypedArray.getDrawable(localDrawableRequest1.position);
                            if (localDrawable1 != null) {
                                owner.cache.putDrawable(localDrawableRequest1.position, localDrawable1);
                                DrawableDeliveryRunnable localDrawableDelivery = new DrawableDeliveryRunnable(this, localDrawableRequest1, localDrawable1);
                                owner.handler.post(localDrawableDelivery);
                            }
                        } catch (Resources.NotFoundException localNotFoundException) {
                            // a missing resource just skips this request
                        }
                    }
                }
            }
        }
    }
}
