/*
 * Seek bar listener that acts only on user drags while a service is bound. It seeks the service
 * when it is on this track, updates the time text, and saves the position in the cache under the
 * current URI.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener8 implements SeekBar.OnSeekBarChangeListener
{
    final Podcast12526_Episode episode;

    EpisodeSeekBarListener8( Podcast12526_Episode inEpisode )
    {
        this.episode = inEpisode;
    }

    @Override
    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
        if ( !fromUser || this.episode.audioService == null )
            return;

        boolean matches = this.episode.playlist != null && this.episode.playlist.isSamePlaylist( this.episode.audioService.getPlaylist() );
        boolean positionMatches = matches ? ( this.episode.audioService.getTrackIndex() == this.episode.trackIndex ) : false;

        // Off this track, the drag still updates the text and the stored position, so the chosen
        // offset is kept without moving playback.
        if ( positionMatches )
            this.episode.audioService.seekTo( progress );

        this.episode.setCurrentTimeText( TimeFormatter.formatMillis( progress ) );

        if ( this.episode.audioCache != null )
            this.episode.audioCache.putInt( this.episode.getCurrentUri(), progress );
    }

    @Override
    public final void onStartTrackingTouch( SeekBar seekBar )
    {
    }

    @Override
    public final void onStopTrackingTouch( SeekBar seekBar )
    {
    }
}
