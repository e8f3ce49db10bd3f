/*
 * Reports whether the display is taller than 500 pixels. An Activity is measured through its
 * window's default display; any other context is measured through its resource display metrics.
 */
package com.stream.alquran;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils 
{
	public static boolean isLargeScreen(Context context)
	{
		// A null context skips measuring and counts as a large screen.
		boolean result = true;
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		if (context != null)
		{
			if (context instanceof Activity)
			{
				Activity activity = (Activity) context;
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}
			else
			{
				Resources res = context.getResources();
				
				metrics = new DisplayMetrics();
				
				if (res != null)
				{
					metrics = res.getDisplayMetrics();
				}
			}
		}
		
		if ((context != null) && (metrics != null))
		{
			// Raw pixels, not density-independent units: a height of 480 gives false and 800 gives
			// true.
			result = metrics.heightPixels > 500;
		}
		
		return result;
	}
}
