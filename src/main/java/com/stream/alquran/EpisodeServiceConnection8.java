/*
 * On binding to the audio player service, stores it, syncs the seek bar and reconciles playlists.
 * The player takes this screen's playlist when it has none, or holds a different one it is not
 * preparing, playing or paused on; a matching player copy is adopted. Progress updates restart for
 * a paused current track. With no playlist of its own, the screen may adopt the player's playlist
 * and load its current track.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection8 implements ServiceConnection {
    final Podcast12525_Episode episode;

    EpisodeServiceConnection8(Podcast12525_Episode podcast12525_episode) {
        episode = podcast12525_episode;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.audioService = (AudioService) ((ServiceBinder)ibinder).getService();
        if(episode.audioService != null) {
            episode.audioBound = true;
            episode.syncSeekBar();
            if(episode.playlist != null)
            {
                Playlist playlist = episode.audioService.getPlaylist();
                // An empty player always receives this playlist and is refreshed.
                if(playlist == null || playlist.size() == 0)
                {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                } else
                if(episode.playlist.isSamePlaylist(playlist))
                    episode.playlist = playlist;
                else
                if(playlist.getState() != PlaybackState.Preparing && playlist.getState() != PlaybackState.Playing && playlist.getState() != PlaybackState.Paused)
                {
                    // A different player playlist is replaced only when it is not preparing,
                    // playing or paused, so active playback of other content is kept.
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                }
                episode.invalidateOptionsMenu();
                // The progress timer restarts only when the player is paused on this track index
                // and the items match.
                if(episode.audioService != null && episode.playlist.getCurrentIndex() == episode.trackIndex && episode.audioService.state == PlaybackState.Paused)
                {
                    AudioItem audioitem = episode.playlist.getCurrentItem();
                    if(audioitem != null && audioitem.isSameAs(episode.audioService.getCurrentItem()))
                        episode.startProgressTimer();
                }
            } else
            {
                Playlist servicePlaylist = episode.audioService.getPlaylist();
                // The player's playlist is adopted only when it is non-empty, getMode() returns 2,
                // and this class's name equals its owner class or contains its owner tag.
                if(servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getMode() == 2)
                {
                    String className = episode.getClass().getName();
                    if(className.equals(servicePlaylist.getOwnerClass()) || className.contains(servicePlaylist.getOwnerTag()))
                    {
                        episode.playlist = servicePlaylist;
                        episode.loadTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
   }

    public final void onServiceDisconnected(ComponentName componentname) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
