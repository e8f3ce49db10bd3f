package com.stream.alquran;

import android.widget.ScrollView;

// Runnable for restoring the saved scroll position of the track info view.
final class ScrollToBottomRunnable implements Runnable
{
	final Podcast12515 podcast;
	final ScrollView view;
	
	ScrollToBottomRunnable(Podcast12515 podcast, ScrollView view)
	{
		this.podcast = podcast;
		this.view = view;
	}
	
	@Override
	public final void run()
	{
		// x is fixed at 0. ScrollView clamps an offset past the end of the content.
		this.view.scrollTo(0, this.podcast.trackInfoScrollY);
	}
}
