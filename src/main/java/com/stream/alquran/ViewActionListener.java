/*
 * Contract for helpers attached to an activity's view and later released.
 */
package com.stream.alquran;

import android.app.Activity;
import android.view.View;

public interface ViewActionListener 
{
    public void attach(Activity activity, View view);
    public void release();
}
