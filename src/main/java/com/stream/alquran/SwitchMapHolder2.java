/*
 * Holds two static tables, sized to PlaylistStatus and RepeatMode, that map the ordinals of the
 * listed constants to the numbers 1 to 3. Every other entry stays 0. Both tables are filled once,
 * when the class initializes.
 */
package com.stream.alquran;

final class SwitchMapHolder2 {
   static final int[] $SwitchMap$com$stream$alquran$PlaylistStatus = new int[PlaylistStatus.values().length];
   static final int[] $SwitchMap$com$stream$alquran$RepeatMode;

   static {
      // Each assignment catches NoSuchFieldError, so a constant missing from the enum at run time
      // leaves its slot at 0 instead of failing class initialization.
      try {
         $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

      // The RepeatMode table is allocated only after the PlaylistStatus entries are set.
      $SwitchMap$com$stream$alquran$RepeatMode = new int[RepeatMode.values().length];

      try {
         $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }
   }
}
