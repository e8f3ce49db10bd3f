/*
 * Click handler that starts episode playback through beginPlayback. It passes the episode's
 * playbackMode as read at click time, so later mode changes apply.
 */
package com.stream.alquran;

import android.view.View;

final class ItemClickListener2 implements View.OnClickListener {
	final Podcast12520_Episode episode;

	private ItemClickListener2(final Podcast12520_Episode episode) {
		this.episode = episode;
	}

	// Package-level entry point; the byte argument is ignored
	ItemClickListener2(final Podcast12520_Episode episode, final byte marker) {
		this(episode);
	}

	@Override
	public final void onClick(final View view) {
		Podcast12520_Episode.beginPlayback(this.episode, this.episode.playbackMode);
	}
}
