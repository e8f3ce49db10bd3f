package com.stream.alquran;

/**
 * Enumerates three audio focus states, in ordinal order NoFocusNoDuck, NoFocusCanDuck, Focused.
 */
enum AudioFocusState
{
  NoFocusNoDuck, NoFocusCanDuck, Focused;
}
