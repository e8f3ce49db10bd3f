/*
 * Periodic progress updater for the episode screen. While the service is playing or paused, it
 * copies the service position into the seek bar and time label, but only when the service is on
 * this screen's playlist and track. It reposts episode.progressUpdater after 1000 ms through the
 * seek bar only while playing, so pausing ends the loop after one last update.
 */
package com.stream.alquran;

final class ProgressUpdateRunnable implements Runnable
{
    final Podcast12537_Episode 				episode;
    
    ProgressUpdateRunnable(Podcast12537_Episode episode) {
        this.episode = episode;            
    }
    
    @Override
    public final void run() {
        if (episode.seekBar != null && episode.audioService != null) {
            if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                boolean samePlaylist = episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
                boolean samePlayingIndex = samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex;

                if (samePlayingIndex) {
                    int pos = episode.audioService.getPosition();

                    if (pos > 0) {
                        episode.seekBar.setProgress(pos);
                        episode.setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTime("0:00");
                    }
                }

                if (episode.audioService.isPlaying())
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000);
            }
        }
    }
}
