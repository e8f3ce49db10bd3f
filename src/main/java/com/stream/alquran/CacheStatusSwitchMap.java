/*
 * Holds two lookup tables, filled once in the static initializer, that turn PlaylistStatus and
 * RepeatMode constants into small case numbers. Each array is indexed by a constant's ordinal;
 * listed constants get 1, 2 or 3 and every other slot stays 0.
 */
package com.stream.alquran;

final class CacheStatusSwitchMap
{
	// Ordinal maps for switches over playlist status and repeat mode.
	static final int[] $SwitchMap$com$stream$alquran$PlaylistStatus = new int[PlaylistStatus.values().length];
	static final int[] $SwitchMap$com$stream$alquran$RepeatMode;
	
	static
	{
		// If the constant does not exist at run time, the NoSuchFieldError is swallowed, that slot
		// stays 0 and the rest of the table still fills.
		try
		{
			$SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
			
		try
		{
			$SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
			
		try
		{
			$SwitchMap$com$stream$alquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
		
		// Sized from values() at class load, so every RepeatMode ordinal has a slot.
		$SwitchMap$com$stream$alquran$RepeatMode = new int[RepeatMode.values().length];
			
		try
		{
			$SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
		}
			
		try
		{
			$SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
		}
			
		try
		{
			$SwitchMap$com$stream$alquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
		}
	}
}
