/*
 * Animation listener for one view: the start and repeat callbacks do nothing, and when the
 * animation ends the view becomes GONE.
 */
package com.stream.alquran;

import android.view.View;
import android.view.animation.Animation;

/** Hides the banner once its slide-out animation has ended. */
final class ViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    ViewAnimationListener(final View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // GONE rather than INVISIBLE, so the view also stops taking layout space once it has slid
        // out.
        view.setVisibility(View.GONE);
    }
}
