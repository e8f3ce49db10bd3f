/*
 * One pending icon load: the index into the icon array and the callback that receives the
 * drawable.
 */
package com.stream.alquran;

final class DrawableRequest {
    public int position;
    public DrawableCallback listener;
    final IconLoader owner;

    private DrawableRequest(IconLoader paramIconLoader) {
        owner = paramIconLoader;
    }

    DrawableRequest(IconLoader paramIconLoader, byte paramByte) {
        this(paramIconLoader);
    }
}
