package com.stream.alquran;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A loader for drawables.
 */
public final class IconLoader {

    /**
     * The handler of the thread which created this loader.
     */
    final Handler handler = new Handler();

    /**
     * The icon store used by this loader.
     */
    final IconStore cache;

    /**
     * The entries tracked by this loader.
     */
    final ArrayList entries;

    /**
     * The runnable executed by the loader thread.
     */
    final DrawableLoader reloadRunnable = new DrawableLoader(this, (byte) 0);

    /**
     * A weak reference to the context.
     */
    WeakReference contextRef = null;

    /**
     * A weak reference to the icons array.
     */
    WeakReference iconsRef = null;

    /**
     * The icons resource.
     */
    private int iconsResId = 0;

    /**
     * The thread running the reload runnable.
     */
    Thread thread = new Thread(reloadRunnable);

    /**
     * Construct an instance of this class.
     */
    IconLoader(final IconStore storeOwner, final Context context) {
        super();
        cache = storeOwner;
        entries = new ArrayList();
        final int resId = R.array.activity_000_icons;
        // The id is kept so reloadIcons can obtain the same array again.
        iconsResId = resId;
        contextRef = new WeakReference(context);
        final Resources resources = context.getResources();

        // With null resources, iconsRef stays null and recycleIcons does nothing.
        if (resources != null) {
            iconsRef = new WeakReference(resources
                                    .obtainTypedArray(
                                            R.array.activity_000_icons));
        }
    }

    /**
     * Queues a request for the icon at the given position and starts the loader thread; the
     * callback gets the icon on the thread which created this loader.
     */
    void loadIcon(final int position, final DrawableCallback callback) {
        final DrawableRequest request = new DrawableRequest(this, (byte) 0);
        request.position = position;
        request.listener = callback;
        synchronized (reloadRunnable) {
            entries.add(request);
        }
        // A thread runs once; each request gets a fresh one, which drains whatever is queued.
        if (thread.getState() != Thread.State.NEW) {
            thread = new Thread(reloadRunnable);
        }
        thread.start();
    }

    /** Recycle icons if necessary. */
    public void recycleIcons() {
        if (iconsRef != null) {
            // The weak reference may already be cleared. Then there is nothing left to recycle.
            final TypedArray icons = (TypedArray) iconsRef.get();
            if (icons != null) {
                icons.recycle();
            }
        }
    }

    public void reloadIcons(final Resources resources) {
        // The old array is recycled first, even when resources is null.
        recycleIcons();
        if (null != resources) {
            final int resId = iconsResId;
            iconsRef = new WeakReference(resources
                                    .obtainTypedArray(resId));
        }
    }
}
