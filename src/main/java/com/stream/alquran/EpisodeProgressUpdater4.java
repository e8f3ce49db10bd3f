/*
 * Runnable that keeps the episode seek bar and time text in step with the playback service while
 * it plays or is paused. It reposts seekUpdater after 1000 ms while playing.
 */
package com.stream.alquran;

final class EpisodeProgressUpdater4 implements Runnable
{
	final Podcast12526_Episode episode;

	EpisodeProgressUpdater4( Podcast12526_Episode inEpisode )
	{
		this.episode = inEpisode;
	}

	@Override
	public final void run()
	{
		if ( ( this.episode.seekBar != null ) && ( this.episode.audioService != null ) &&
			( ( this.episode.audioService.isPlaying() ) || ( this.episode.audioService.isPaused() ) ) )
		{
			boolean matches = this.episode.playlist != null && this.episode.playlist.isSamePlaylist( this.episode.audioService.getPlaylist() );
			boolean positionMatches = matches ? ( this.episode.audioService.getTrackIndex() == this.episode.trackIndex ) : false;

			// When the service is on another playlist or track, the bar is left alone, but the
			// repost below still happens.
			if ( positionMatches )
			{
				int servicePosition = this.episode.audioService.getPosition();
				// Positions of zero or below, such as -1, set the bar to 0 and show "0:00"; larger
				// values are formatted by TimeFormatter.formatMillis.
				if ( servicePosition > 0 )
				{
					this.episode.seekBar.setProgress( servicePosition );
					this.episode.setCurrentTimeText( TimeFormatter.formatMillis( servicePosition ) );
				}
				else
				{
					this.episode.seekBar.setProgress( 0 );
					this.episode.setCurrentTimeText( "0:00" );
				}
			}

			// Once the service pauses, no repost is made, so updates stop until something posts
			// the runnable again.
			if ( this.episode.audioService.isPlaying() )
				this.episode.seekBar.postDelayed( this.episode.seekUpdater, 1000L );
		}
	}
}
