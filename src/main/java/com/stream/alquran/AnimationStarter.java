package com.stream.alquran;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * A runnable to start an animation on a view.
 * <p> This only references the view with a WeakReference
 * and does nothing if the view is gone. </p>
 */
final class AnimationStarter implements Runnable {

    /**
     * The animation to start.
     */
    private final Animation animation;

    /**
     * A weak reference to the view.
     */
    private final WeakReference viewRef;

    /**
     * Start this animation on the given view reference.
     *
     * @param view      the view reference
     * @param animation the animation
     */
    public AnimationStarter(final View view, final Animation animation) {
        // A weak reference lets the view be collected while this runnable waits to run.
        viewRef = new WeakReference(view);
        this.animation = animation;
    }

    /**
     * Start, if the view is still referenced and not gone.
     */
    @Override
    public void run() {
        final View view = (View) viewRef.get();
        final Animation anim = this.animation;
        // Only GONE views are skipped; INVISIBLE views still get the animation.
        if (view != null && anim != null
            && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
