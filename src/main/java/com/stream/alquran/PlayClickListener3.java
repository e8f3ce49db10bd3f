/*
 * Click listener that starts playback on the episode screen in the screen's playMode, read at
 * click time rather than when the listener was built.
 */
package com.stream.alquran;

import android.view.View;

final class PlayClickListener3 implements View.OnClickListener {
   final Podcast12527_Episode episode;

   private PlayClickListener3(Podcast12527_Episode client) {
      this.episode = client;
   }

   PlayClickListener3(Podcast12527_Episode client, byte junk) {
      this(client);
   }

   public final void onClick(View view) {
      this.episode.startPlayback(this.episode.playMode);
   }
}
