/*
 * Reacts to the audio cache service's broadcasts for the podcast list activity, which registers
 * this receiver in onStart and unregisters it in onStop. Each branch matches one action string and
 * then reaches directly into the activity's package-private state: its playlist, audioService,
 * trackInfoTask and list adapter. Status changes and the loading of the activity's own cache file
 * redraw the list. A finished or already-cached download starts playback of that track when the
 * request carried AUTOPLAY. Deletions that touch this playlist and non-empty error messages are
 * shown as toasts.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12513$AudioCacheServiceReceiver extends BroadcastReceiver {

    public Podcast12513$AudioCacheServiceReceiver(final Podcast12513 activity) {
        this.activity = activity;
    }
    /**
     * The owning activity, whose fields every branch reads or changes directly; because
     * registration lasts only from onStart to onStop, broadcasts reach it only while the activity
     * is started.
     */
    final Podcast12513 activity;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Podcast12513 activity = this.activity;
        String action;
        action = intent.getAction();
        // Download progress or state changed for some item: every row is redrawn so its cache
        // indicator shows the new state. The adapter is null until the playlist has first been
        // populated, so the redraw is skipped then.
        if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter listAdapter;
            listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri;
            uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // A missing or empty URI is ignored. The URI is matched against the activity's own
            // playlist, so a download of an item that is not in this list causes nothing here.
            if (uri != null && uri.length() > 0) {
                int index = -1;

                // Look the item up in the current playlist.
                if (this.activity.playlist != null) {
                    index = this.activity.playlist.indexOfUri(uri);
                }
                if (index != -1) {
                    boolean autoPlay;
                    autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                    // Only a Download and Play request sends AUTOPLAY true; a plain download stops
                    // here once the cached file is ready.
                    if (autoPlay) {
                        // Prepare the audio service for the specified track.
                        if (this.activity.audioService != null) {
                            // The service is pointed at this activity's playlist before the PLAY
                            // intent is sent, so that TRACK_INDEX is read as a position in this
                            // list and not in whatever list the service held before.
                            this.activity.audioService.setPlaylist(this.activity.playlist);
                            this.activity.audioService.refresh();
                            this.activity.audioService.setActive(true);
                        }

                        // Start playing the item.
                        Intent serviceIntent;
                        serviceIntent =
                                new Intent(
                                        "com.stream.alquran.audio.action.PLAY",
                                        null,
                                        this.activity, AudioService.class);
                        // PLAYER_TYPE 2 is the same value that bindAudioService and the play
                        // button send with their intents.
                        serviceIntent.putExtra(
                                "com.stream.alquran.extra.TRACK_INDEX",
                                index);
                        serviceIntent.putExtra(
                                "com.stream.alquran.extra.PLAYER_TYPE",
                                2);
                        this.activity.startService(serviceIntent);

                        // Bind to the audio service.
                        this.activity.bindAudioService();
                    }
                }
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
            String uri;
            uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (this.activity.playlist != null) {
                    // The deletion toast appears only when the deleted file belongs to an item of
                    // the current playlist; deletions made for other lists stay silent here.
                    if (this.activity.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(
                                this.activity,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
            String filename;
            filename = intent.getStringExtra(
                    "com.stream.alquran.extra.FILENAME");
            // Only the load of this activity's own cache file triggers work; LOADED broadcasts for
            // any other filename are ignored. The new Podcast12513CacheTask is kept in
            // trackInfoTask so onStop can cancel it, and the list is redrawn so rows pick up the
            // loaded cache state.
            if (filename != null && filename.equals("Podcast12513_cache.dat")) {
                this.activity.trackInfoTask =
                        new Podcast12513CacheTask(this.activity);
                if (this.activity.trackInfoTask != null) {
                    this.activity.trackInfoTask.execute(new Void[0]);
                }

                BaseAdapter listAdapter;
                listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
            String message;

            message =
                    intent.getStringExtra(
                            "com.stream.alquran.extra.ERROR_MESSAGE");
            // A missing or empty message produces no toast.
            if (message != null && message.length() > 0) {
                Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
