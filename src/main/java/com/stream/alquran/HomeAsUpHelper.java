/*
 * Works out once per instance whether to use home-as-up and caches the answer; later calls return
 * it whatever arguments they pass.
 */
package com.stream.alquran;

import android.app.Activity;

public final class HomeAsUpHelper {
    private boolean checked;
    private boolean useHomeAsUp;

    public final boolean shouldUseHomeAsUp(Activity activity, String homeAsUpMode) {
        if(!checked) {
            boolean homeAsUp = false;
            // Only the "none" mode with no parent found gives false; a null mode does not equal
            // "none", so it gives true.
            if (!"none".equals(homeAsUpMode) || ActionBarHelper.findParent(activity) != null) {
                homeAsUp = true;
            }
            useHomeAsUp = homeAsUp;
            checked = true;
        }
        return useHomeAsUp;
    }

    public HomeAsUpHelper() {
    }
}
