/*
 * Runnable that calls the episode screen's updateProgress only while an audio service is bound and
 * either playing or paused.
 */
package com.stream.alquran;

/**
 * Refreshes the Podcast12517 episode seek bar and time label; updateProgress reposts it every
 * second while the service plays.
 */
final class Podcast12517PositionUpdater implements Runnable {
	final Podcast12517_Episode episode;

	Podcast12517PositionUpdater( Podcast12517_Episode episode ) {
		this.episode = episode;
	}

	public final void run() {
		// A stopped or missing service makes the run do nothing, leaving the seek bar and label as
		// they were.
		if ( episode.audioService != null && ( episode.audioService.isPlaying() || episode.audioService.isPaused() ) )
			episode.updateProgress();
	}
}
