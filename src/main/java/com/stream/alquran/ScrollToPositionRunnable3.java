/*
 * Scrolls the given view vertically to the screen's saved trackInfoScrollY, with the horizontal
 * position fixed at 0.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable
{
	final Podcast12516 podcast;
	final ScrollView view;

	ScrollToPositionRunnable3(Podcast12516 podcast, ScrollView view)
	{
		this.podcast = podcast;
		this.view = view;
	}

	@Override
	public final void run()
	{
		view.scrollTo(0, podcast.trackInfoScrollY);
	}
}
