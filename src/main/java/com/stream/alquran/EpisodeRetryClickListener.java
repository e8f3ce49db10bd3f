/*
 * Click handler that restarts playback on the episode screen in its current playerMode through the
 * static startPlayback. The byte constructor argument is ignored.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeRetryClickListener implements View.OnClickListener 
{
    private EpisodeRetryClickListener ( Podcast12531_Episode _podcast ) 
    {	
		this.episode = _podcast;
    }

    EpisodeRetryClickListener ( Podcast12531_Episode _podcast, byte unused ) 
    {	
		this( _podcast );
    }

	public final void onClick  ( View v ) 
	{
		Podcast12531_Episode.startPlayback( this.episode, this.episode.playerMode );
	}
	
	final Podcast12531_Episode episode;
}
