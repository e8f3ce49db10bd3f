/*
 * Dialog button listener that clears showingTrackInfo for any button, because the button argument
 * is never checked.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastDialogClickListener2 implements DialogInterface.OnClickListener {

	final Podcast12524 podcast;


	PodcastDialogClickListener2( final Podcast12524 podcast ) {

		this.podcast = podcast;
	}


	@Override
	public final void onClick( final DialogInterface dialog, final int button ) {

		// The track info is no longer shown
		podcast.showingTrackInfo = false;
	}
}
