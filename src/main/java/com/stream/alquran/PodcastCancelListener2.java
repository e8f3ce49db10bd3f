/*
 * Dialog cancel listener that clears showingTrackInfo, recording that the track info dialog is no
 * longer shown.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class PodcastCancelListener2 implements DialogInterface.OnCancelListener {

	final Podcast12524 podcast;


	PodcastCancelListener2( final Podcast12524 podcast ) {
		super();

		this.podcast = podcast;
	}


	@Override
	public final void onCancel( final DialogInterface dialog ) {

		// The track info is no longer shown
		podcast.showingTrackInfo = false;
	}
}
