/*
 * Click listener that calls playItem on the Podcast12535_Episode screen with the screen's current
 * playMode.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeDownloadClickListener3 implements View.OnClickListener
{
	EpisodeDownloadClickListener3(Podcast12535_Episode episode)
	{
		this.episode = episode;
	}
	
	@Override
	public final void onClick(View v)
	{
		// playMode is read at click time, not when the listener was created.
		episode.playItem(episode.playMode);
	}
	
	private final Podcast12535_Episode episode;
}
