/*
 * Reacts to broadcasts from the audio cache service for the podcast list activity, which registers
 * it in onStart and unregisters it in onStop. Status changes redraw the list rows, and a deleted
 * file that belongs to the current playlist raises a toast. Loading of the activity's own cache
 * file starts a CacheRefreshTask7, and errors show their message. When a download finishes, or the
 * file was already cached, and the request asked for autoplay, it starts playback of that track
 * through AudioService.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12529$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose adapter, playlist and services each branch reads and updates.
     */
    final Podcast12529 podcast;

    public Podcast12529$AudioCacheServiceReceiver(Podcast12529 podcast) {
        this.podcast = podcast;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // A status change only needs the rows redrawn, because bindListAdapter gave the
            // adapter the cache service as its status source.
            if("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(!"com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(intentAction) &&
                    !"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                if("com.stream.alquran.AudioCache.broadcast.DELETED".equals(intentAction)) {
                    String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0) {
                        // -1 stands for "not in this playlist", both when indexOfUri finds nothing
                        // and when the activity has no playlist yet.
                        int playlistIndex = -1;
                        if(podcast.playlist != null) {
                            playlistIndex = podcast.playlist.indexOfUri(fromUri);
                        }

                        if(playlistIndex != -1) {
                            Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if("com.stream.alquran.AudioCache.broadcast.LOADED".equals(intentAction)) {
                    // The cache service reports each file it loads; only the file named for this
                    // activity triggers the refresh task and the redraw.
                    String path = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
                    if(path != null && path.equals("Podcast12529_cache.dat")) {
                        // Stored on the activity so onStop can cancel it if it is still running.
                        podcast.cacheLoadTask = new CacheRefreshTask7(podcast);
                        if(podcast.cacheLoadTask != null) {
                            podcast.cacheLoadTask.execute(new Void[0]);
                        }

                        BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if(!"com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(intentAction) &&
                        "com.stream.alquran.AudioCache.broadcast.ERROR".equals(intentAction)) {
                    // An error broadcast with no message, or an empty one, shows nothing.
                    String errorMsg = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                    if(errorMsg != null && errorMsg.length() > 0) {
                        Toast.makeText(podcast, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    int playlistIndex = -1;
                    if(podcast.playlist != null) {
                        playlistIndex = podcast.playlist.indexOfUri(fromUri);
                    }

                    // Autoplay is honoured only for a track of the current playlist, so a URI that
                    // is not in this playlist never starts playback here, whatever its AUTOPLAY
                    // extra says.
                    boolean autoplay = false;
                    if(playlistIndex != -1) {
                        autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                    }

                    if(autoplay) {
                        // A bound service first gets this playlist, so that the TRACK_INDEX sent
                        // below points into it.
                        if(podcast.audioService != null) {
                            podcast.audioService.setPlaylist(podcast.playlist);
                            podcast.audioService.refresh();
                            podcast.audioService.setActive(true);
                        }

                        // Player type 2 matches what startAudioService and the play button send.
                        // startAudioService then binds only if no binding exists or is pending.
                        Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, podcast, AudioService.class);
                        playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                        podcast.startService(playIntent);
                        podcast.startAudioService();
                    }
                }
            }

        }
    }
