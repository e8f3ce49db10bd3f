/*
 * Callback for audio focus changes; the loss flag is true when ducking is allowed.
 */
package com.stream.alquran;

public abstract interface AudioFocusCallback
{
  public abstract void onFocusGained();

  public abstract void onFocusLost(boolean paramBoolean);
}
