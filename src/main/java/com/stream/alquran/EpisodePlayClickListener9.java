/*
 * Click handler that pauses the episode's playback; the byte argument of the package constructor
 * is ignored and only delegates.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodePlayClickListener9 implements View.OnClickListener {
   final Podcast12532_Episode episode;

   private EpisodePlayClickListener9(Podcast12532_Episode episode) {
      this.episode = episode;
   }

   EpisodePlayClickListener9(Podcast12532_Episode episode, byte unused) {
      this(episode);
   }

   @Override
   public final void onClick(View view) {
      this.episode.pausePlayback();
   }
}
