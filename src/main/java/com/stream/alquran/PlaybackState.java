/*
 * The four playback states; StreamStatusListener sets Stopped after stopping the player.
 */
package com.stream.alquran;

enum PlaybackState
{
  Stopped, Preparing, Playing, Paused;
}
