/*
 * Posted to the icon loader's handler with a freshly loaded drawable, so the listener is called on
 * the handler's thread. A request whose listener is null is dropped.
 */
package com.stream.alquran;

import android.graphics.drawable.Drawable;

final class DrawableDeliveryRunnable implements Runnable {
    final DrawableLoader owner;
    final DrawableRequest request;
    final Drawable drawable;

    DrawableDeliveryRunnable(DrawableLoader paramDrawableLoader,
                             DrawableRequest paramDrawableRequest, Drawable paramDrawable) {
        owner = paramDrawableLoader;
        request = paramDrawableRequest;
        drawable = paramDrawable;
    }

    @Override
    public final void run() {
        if (request.listener != null)
            request.listener.onDrawableLoaded(drawable);
    }
}
