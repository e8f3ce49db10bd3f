/*
 * Scrolls the given ScrollView to the podcast's saved trackInfoScrollY when run, keeping the
 * horizontal offset at 0.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class PodcastScrollTask implements Runnable {

	final Podcast12524 podcast;
	final ScrollView svTrackInfo;


	PodcastScrollTask( final Podcast12524 podcast, final ScrollView svTrackInfo ) {
		super();

		this.podcast = podcast;
		this.svTrackInfo = svTrackInfo;
	}


	/**
	 * The offset is read when the task runs, so a value changed after construction is the one
	 * used.
	 */
	@Override
	public final void run() {

		// Restore the track information scroll bar
		svTrackInfo.scrollTo( 0, podcast.trackInfoScrollY );
	}
}
