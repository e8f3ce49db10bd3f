/*
 * On each global layout pass, keeps what f() returns in step with the view: it is dismissed when
 * the view is hidden and shown otherwise.
 */
package com.stream.alquran;

import android.view.ViewTreeObserver;

final class ActivityChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityChooserView view;

    ActivityChooserLayoutListener(ActivityChooserView view) {
        this.view = view;
    }

    public final void onGlobalLayout() {
        // Nothing happens unless c() returns true.
        if (view.c()) {
            if (!view.isShown()) {
                view.f().dismiss();
                return;
            }
            view.f().show();
            if (view.a != null) {
                view.a.subUiVisibilityChanged(true);
            }
        }
    }
}
