/*
 * Scrolls the given view to the podcast's trackInfoScrollY, read when the runnable runs rather
 * than when it is created.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToPositionRunnable5 implements Runnable 
{
	ScrollToPositionRunnable5 ( Podcast12532 _podcast, ScrollView viewR ) 
	{
		this.podcast = _podcast;
		this.view = viewR;
	}

	public final void run () 
	{
		this.view.scrollTo(  0 ,this.podcast.trackInfoScrollY );
		
	}
	
	final Podcast12532 podcast;
	final ScrollView view;
}
