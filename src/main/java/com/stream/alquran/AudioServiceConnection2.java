/*
 * Receives the bind result for the episode screen, stores the service and clears the
 * binding-in-progress flag, then reconciles the screen's playlist with the one the service holds.
 * Disconnect clears the service reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12521 episode screen to the audio service. An idle service takes the screen's
 * playlist; a service on the same playlist lends its instance; a screen without a playlist adopts
 * the service's one when it belongs to this screen and shows its current track.
 */
final class AudioServiceConnection2 implements ServiceConnection {
    final Podcast12521_Episode episode;

    AudioServiceConnection2(Podcast12521_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the binder is a ServiceBinder, and both flags are set before the null
        // check, so a null service still counts as bound.
        episode.audioService = (AudioService)((ServiceBinder)service).getService();
        episode.audioBound = true;
        episode.audioBinding = false;
        if (episode.audioService == null)
            return;
        Playlist running = episode.audioService.getPlaylist();
        if (episode.playlist != null) {
            if (running == null || running.size() == 0) {
                episode.audioService.setPlaylist(episode.playlist);
                episode.audioService.refresh();
            } else if (episode.playlist.isSamePlaylist(running)) {
                // Taking the service's instance keeps the screen and the service on one shared
                // object.
                episode.playlist = running;
            } else if (running.getState() != PlaybackState.Preparing
                    && running.getState() != PlaybackState.Playing
                    && running.getState() != PlaybackState.Paused) {
                // A different playlist replaces the service's one only when it is not preparing,
                // playing or paused, so an active session is left running.
                episode.audioService.setPlaylist(episode.playlist);
                episode.audioService.refresh();
            }
            // This runs in every branch that has a playlist, including when a busy playlist was
            // left alone.
            episode.updateSeekProgress();
            episode.invalidateOptionsMenu();
        } else if (running != null && running.size() > 0 && episode.audioService.getMode() == 2) {
            String className = episode.getClass().getName();
            // The class name must equal the owner class or contain the owner tag; otherwise the
            // screen stays without a playlist.
            if (className.equals(running.getOwnerClass()) || className.contains(running.getOwnerTag())) {
                episode.playlist = running;
                Podcast12521_Episode.selectTrack(episode, running.getCurrentIndex());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
