/*
 * Each run flips the label, so posting it repeatedly makes the time blink.
 */
package com.stream.alquran;

/**
 * Blink step for the Podcast12517 time label: toggles it between visible and invisible on each run.
 */
final class AudioCallback implements Runnable
{
	final Podcast12517 podcast;

	AudioCallback(Podcast12517 podcast)
	{
		this.podcast = podcast;
	}

	public final void run()
	{
		if (podcast.timeCurrentView != null)
		{
			// 0 and 4 are View.VISIBLE and View.INVISIBLE; invisible keeps the label's space, so
			// the layout does not shift.
			podcast.timeCurrentView.setVisibility(podcast.timeCurrentShown ? 0 : 4);
			podcast.timeCurrentShown = !podcast.timeCurrentShown;
		}
	}
}
