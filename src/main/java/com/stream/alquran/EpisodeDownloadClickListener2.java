/*
 * Click handler that starts playback in the episode's current playMode; the constructor that takes
 * a byte ignores it and delegates to the private one.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeDownloadClickListener2 implements View.OnClickListener {
   final Podcast12532_Episode episode;

   private EpisodeDownloadClickListener2(Podcast12532_Episode episode) {
      this.episode = episode;
   }

   EpisodeDownloadClickListener2(Podcast12532_Episode episode, byte unused) {
      this(episode);
   }

   @Override
   public final void onClick(View view) {
      this.episode.startPlayback(this.episode.playMode);
   }
}
