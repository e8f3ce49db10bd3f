/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 * infoTask and trackInfoItem keep their values.
 */
package com.stream.alquran;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable
{
    final Podcast12526 podcast;

    UnableToGetTrackInfoTask( Podcast12526 inPodcast )
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog( 3 );
        Toast.makeText( this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
