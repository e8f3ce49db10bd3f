package com.stream.alquran;

import android.view.View;

final class EpisodeBlinkTask3 implements Runnable
{
	final Podcast12526_Episode episode;

	EpisodeBlinkTask3( Podcast12526_Episode inEpisode )
	{
		this.episode = inEpisode;
	}

	@Override
	public final void run()
	{
		// Each run flips currentTimeText's visibility. serviceConnected holds the blink phase and flips
		// only while the view exists.
		if ( this.episode.currentTimeText != null )
		{
			if ( this.episode.serviceConnected )
				this.episode.currentTimeText.setVisibility(View.VISIBLE);
			else
				this.episode.currentTimeText.setVisibility( View.INVISIBLE );

			this.episode.serviceConnected = !this.episode.serviceConnected;
		}
	}
}
