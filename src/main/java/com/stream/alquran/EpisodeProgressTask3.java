/*
 * Runnable that moves the episode seek bar and time text to the audio service's position and posts
 * the episode's progressUpdater again a second later while playback continues.
 */
package com.stream.alquran;

    /**
     * Runnable task to update the progress bar.
     */
    final class EpisodeProgressTask3 implements Runnable {

        final Podcast12529_Episode episode;
        
        EpisodeProgressTask3(final Podcast12529_Episode episode) {
            this.episode = episode;
        }
        
        @Override
        public final void run() {
            
            // Without a seek bar or service nothing is drawn and nothing is reposted.
            if ((episode.seekBar != null) && (episode.audioService != null)) {
            
                // When playback is neither playing nor paused, nothing is drawn or reposted, so
                // the loop ends until progressUpdater is posted again.
                if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                    boolean seekService = false;
                    
                    if (episode.playlist != null) {
                        // The service position belongs on this screen only when the service plays
                        // the same list at the same track index; otherwise the bar is left alone.
                        seekService = episode.playlist.isSamePlaylist(episode.audioService
                            .getPlaylist()) && (episode.audioService.getTrackIndex() == episode.currentTrack);
                    }
                    
                    if (seekService) {
                        final int playPos = episode.audioService.getPosition();
                        
                        // Example: a position of 0 or -1 shows 0:00 at progress 0, while 65000
                        // sets progress 65000 and shows TimeFormatter's text for 65000 ms.
                        if (playPos > 0) {
                            episode.seekBar.setProgress(playPos);
                            episode.setCurrentTime(TimeFormatter.formatMillis(playPos));
                        }
                        
                        // reset to zero so progress is up-to-date.
                        else {
                            episode.seekBar.setProgress(0);
                            episode.setCurrentTime("0:00");
                        }
                        
                    }
 
                    // update the progress bar every second.
                    if (episode.audioService.isPlaying()) {
                        // A paused service gets this one refresh and no repost, which ends the
                        // loop.
                        episode.seekBar.postDelayed(episode.progressUpdater, 1000);
                    }
                }
            }
        }
    }
