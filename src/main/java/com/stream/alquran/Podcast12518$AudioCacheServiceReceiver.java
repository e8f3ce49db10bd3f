/*
 * Turns broadcasts from the audio cache service into updates on the owning activity. A status
 * change, or the loading of this podcast's own cache file, redraws the track list; the cache load
 * also starts a cleanup task first. A finished or already-cached download of a track in the
 * current playlist starts playback of that track when the AUTOPLAY extra asks for it. A deletion
 * of a track in the playlist, or a non-empty error message, is reported as a long toast. The
 * receiver reads and changes the activity's playlist and audio service fields directly.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * <p>Processes broadcasts sent from the audio cache service.</p>
 */
public class Podcast12518$AudioCacheServiceReceiver extends BroadcastReceiver
{    
    /**
     * The activity whose list adapter, playlist and audio service each broadcast acts on; it is
     * set once in the constructor and never replaced.
     */
    final Podcast12518 activity;
    
    public Podcast12518$AudioCacheServiceReceiver(Podcast12518 podcast)
    {
        activity = podcast;
    }

    /**
     * <p>Refreshes the list, starts playback of downloaded files when requested,
     * and reports deletions and errors.</p>
     *
     * @param context A Context object
     * @param intent An Intent with the broadcast information
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // The adapter may not exist yet, so it is checked for null. Notifying it redraws every
            // row, so per-track cache states are shown again; the return skips the remaining
            // action checks.
            BaseAdapter trackListAdapter = (BaseAdapter) this.activity.getListAdapter();
            if(trackListAdapter != null)
                trackListAdapter.notifyDataSetChanged();
            return;
        }
        
        if("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
           "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            final String fromURI = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // A missing or empty URI cannot be matched to a track, so the broadcast is ignored.
            if(fromURI != null && fromURI.length() > 0)
            {
                // Start playing the downloaded file if the user chose to download and play.
                boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                // The index stays -1 when there is no playlist or the URI is not in it, so only
                // tracks of the current playlist can start playing.
                int trackPosition = -1;
                if(this.activity.playlist != null)
                    trackPosition = this.activity.playlist.indexOfUri(fromURI);
                if(trackPosition != -1 && autoPlay)
                {
                    // A bound service is given this playlist first, so the TRACK_INDEX sent below
                    // refers to a position in this list.
                    if (this.activity.audioService != null)
                    {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                        this.activity.audioService.setActive(true);
                    }

                    // This is the same play action and player type that the activity's own play
                    // button uses.
                    Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.activity, AudioService.class);
                    playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackPosition);
                    playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    this.activity.startService(playIntent);
                    // bindAudioService does nothing while the service is already bound or a bind
                    // is in progress.
                    this.activity.bindAudioService();
                }
            }
        }
        else if("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                int trackIndex = -1;
                if(this.activity.playlist != null)
                    trackIndex = this.activity.playlist.indexOfUri(fromUri);
                if(trackIndex != -1)
                    Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        }
        else if("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
        {
            // Only react to the loading of this podcast's cache.
            String cacheName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            // The name is compared exactly, so LOADED broadcasts for any other cache file are
            // ignored.
            if(cacheName != null && cacheName.equals("Podcast12518_cache.dat"))
            {
                // Cleanup is started before the redraw, and the redraw does not wait for it to
                // finish.
                this.activity.startCacheCleanup();
                    
                BaseAdapter trackListAdapter = (BaseAdapter) this.activity.getListAdapter();
                if(trackListAdapter != null)
                    trackListAdapter.notifyDataSetChanged();
            }
        }
        else if("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
        {
            // Nothing to do for a cancelled download.
        }
        else if("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
        {
            // A null or empty message produces no toast.
            String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
            if(message != null && message.length() > 0)
                Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
