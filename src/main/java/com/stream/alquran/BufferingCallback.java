/*
 * Each call sets currentTimeText from isOpen (0 visible, 4 invisible) and then flips isOpen, so
 * repeated runs blink the label; a null label leaves the phase unchanged.
 */
package com.stream.alquran;

/**
 * Blink step for the Podcast12517 episode time label: toggles it between visible and invisible on
 * each run. isOpen serves as the blink phase.
 */
final class BufferingCallback implements Runnable {
	final Podcast12517_Episode episode;

	BufferingCallback( Podcast12517_Episode episode ) {
		this.episode = episode;
	}

	public final void run() {
		if ( episode.currentTimeText != null ) {
			episode.currentTimeText.setVisibility( episode.isOpen ? 0 : 4 );
			episode.isOpen = ! episode.isOpen;
		}
	}
}
