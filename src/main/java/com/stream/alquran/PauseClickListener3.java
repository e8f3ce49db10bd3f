/*
 * Click listener that forwards each click to the episode screen's pausePlayback, without using the
 * clicked view.
 */
package com.stream.alquran;

import android.view.View;

final class PauseClickListener3 implements View.OnClickListener {
   final Podcast12527_Episode episode;

   private PauseClickListener3(Podcast12527_Episode client) {
      this.episode = client;
   }

   PauseClickListener3(Podcast12527_Episode client, byte junk) {
      this(client);
   }

   public final void onClick(View view) {
      this.episode.pausePlayback();
   }
}
