/*
 * Runnable that copies the playback service's position into the podcast seek bar and time view. It
 * reposts deferredAction after 1000 ms while the service is playing.
 */
package com.stream.alquran;

final class ProgressUpdater2 implements Runnable
{
    final Podcast12526 podcast;

    ProgressUpdater2( Podcast12526 inPodcast )
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void run()
    {
        if( this.podcast.audioService != null )
        {
            if ( this.podcast.seekBar != null )
            {
                int servicePosition = this.podcast.audioService.getPosition();
                // A position of -1 is passed to the bar unchanged and the text shows "0:00". Any
                // other value, including 0, is formatted by TimeFormatter.formatMillis.
                if( servicePosition != -1 )
                {
                    this.podcast.seekBar.setProgress( servicePosition );
                    this.podcast.timeCurrentView.setText( TimeFormatter.formatMillis( servicePosition ) );
                }
                else
                {
                    this.podcast.seekBar.setProgress( servicePosition );
                    this.podcast.timeCurrentView.setText( "0:00" );
                }

                if( this.podcast.audioService.isPlaying() )
                    this.podcast.seekBar.postDelayed( this.podcast.deferredAction, 1000L );
            }
            else
            {
            }
        }
    }
}
