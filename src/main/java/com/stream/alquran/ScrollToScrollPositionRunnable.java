/*
 * Runnable that scrolls the Podcast12535 track info view to the offset saved on the screen.
 */
package com.stream.alquran;

import android.widget.ScrollView;

/**
 * Scrolls the view back to the saved vertical offset, with x fixed at 0.
 */
final class ScrollToScrollPositionRunnable implements Runnable
{
	ScrollToScrollPositionRunnable(Podcast12535 podcast, ScrollView view)
	{
		this.podcast = podcast;
		this.view = view;
	}
	
	public final void run()
	{
		// trackInfoScrollY is read at run time; Podcast12535ShowTrackInfoTask sets it to 0 for a
		// new item.
		view.scrollTo(0, podcast.trackInfoScrollY);
	}
	
	private final Podcast12535 podcast;
	private final ScrollView view;
}
