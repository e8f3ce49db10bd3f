/*
 * Click handler that forwards any click on its view to the episode's pausePlayback method; the
 * view itself is not inspected.
 */
package com.stream.alquran;

import android.view.View;

final class ControlClickListener implements View.OnClickListener {
	final Podcast12520_Episode episode;

	private ControlClickListener(final Podcast12520_Episode episode) {
		this.episode = episode;
	}

	// Package-level entry point; the byte argument is ignored
	ControlClickListener(final Podcast12520_Episode episode, final byte marker) {
		this(episode);
	}

	@Override
	public final void onClick(final View view) {
		this.episode.pausePlayback();
	}
}
