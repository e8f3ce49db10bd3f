/*
 * Maps PlaylistStatus and RepeatMode constants by ordinal to fixed numbers 1 to 3, and every other
 * ordinal reads as 0. For example, ALL_TRACKS.ordinal() indexes the value 3.
 */
package com.stream.alquran;

final class RepeatModeSwitchMap {

	static final int[] $SwitchMap$com$stream$alquran$PlaylistStatus = new int[PlaylistStatus.values().length];

	static final int[] $SwitchMap$com$stream$alquran$RepeatMode;
        
	static {
		// Each entry is set in its own try block. If the enum in use lacks that constant, the
		// NoSuchFieldError is swallowed and the slot stays 0, while the other entries are still
		// filled.
		try {
			RepeatModeSwitchMap.$SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING
					.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError1) {
		}
		try {
			RepeatModeSwitchMap.$SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING
					.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError2) {
		}
		try {
			RepeatModeSwitchMap.$SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING
					.ordinal()] = 3;
		} catch (NoSuchFieldError localNoSuchFieldError3) {
		}
		$SwitchMap$com$stream$alquran$RepeatMode = new int[RepeatMode.values().length];
		try {
			RepeatModeSwitchMap.$SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.OFF
					.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError4) {
		}
		try {
			RepeatModeSwitchMap.$SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ONE_TRACK
					.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError5) {
		}
		try {
			RepeatModeSwitchMap.$SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ALL_TRACKS
					.ordinal()] = 3;
		} catch (NoSuchFieldError localNoSuchFieldError6) {
		}
	}
}
