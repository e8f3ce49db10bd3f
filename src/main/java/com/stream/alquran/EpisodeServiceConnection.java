/*
 * Joins the Podcast12514_Episode screen to the audio playback service and settles which playlist
 * they share. With a playlist of its own, the screen hands it to the service when the service is
 * empty or idle on another playlist, adopts the service's instance when they are the same
 * playlist, and leaves a busy foreign playlist alone. Without one, it may take over the service's
 * playlist and play its current track. Disconnect clears the reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection implements ServiceConnection {

    EpisodeServiceConnection(Podcast12514_Episode podcast12514_episode) {
        super();
        episode = podcast12514_episode;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        // The bound flag and all later steps happen only when getService returned non-null.
        if (episode.audioService != null) {
            episode.audioServiceBound = true;
            // Called before the playlist checks below, which may replace episode.playlist.
            episode.updateSeekBar();
            if (episode.playlist != null) {
                Playlist playlist = episode.audioService.getPlaylist();
                // An empty service takes this screen's playlist, and refresh is called after
                // setPlaylist.
                if (playlist == null || playlist.size() == 0) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                } else
                if (episode.playlist.isSamePlaylist(playlist))
                    episode.playlist = playlist;
                else
                if (playlist.getState() != PlaybackState.Preparing && playlist.getState() != PlaybackState.Playing && playlist.getState() != PlaybackState.Paused) {
                    // Reached only when the service holds a different playlist that is not
                    // Preparing, Playing or Paused; in any of those states the service keeps its
                    // playlist and the screen keeps its own.
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                }
                episode.invalidateOptionsMenu();
                // stopLoading is called only when the playlist's current index is this screen's
                // track, the service is Paused, and the service's current item is the same item.
                if (episode.audioService != null && episode.playlist.getCurrentIndex() == episode.currentTrack && episode.audioService.state == PlaybackState.Paused) {
                    AudioItem audioitem = episode.playlist.getCurrentItem();
                    if (audioitem != null && audioitem.isSameAs(episode.audioService.getCurrentItem()))
                        episode.stopLoading();
                }
            } else
            {
                Playlist playlist1 = episode.audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty, the service mode is 2, and this class's name equals the
                // playlist's owner class or contains its owner tag.
                if (playlist1 != null && playlist1.size() > 0 && episode.audioService.getMode() == 2) {
                    String s = episode.getClass().getName();
                    if (s.equals(playlist1.getOwnerClass()) || s.contains(playlist1.getOwnerTag())) {
                        episode.playlist = playlist1;
                        episode.playTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        episode.audioServiceBound = false;
        episode.audioService = null;
    }

    final Podcast12514_Episode episode;
}
