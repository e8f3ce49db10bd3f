/*
 * Click handler that pauses playback on the episode screen. The byte constructor argument is
 * ignored and only forwards to the private constructor.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodePlayClickListener8 implements View.OnClickListener 
{
    private EpisodePlayClickListener8 ( Podcast12531_Episode _podcast ) 
    {	
		this.episode = _podcast;
    }

    EpisodePlayClickListener8 ( Podcast12531_Episode _podcast, byte unused ) 
    {	
		this( _podcast );
    }

	public final void onClick  ( View v ) 
	{
		this.episode.pausePlayback();
	}
	
	final Podcast12531_Episode episode;
}
