/*
 * Holds two lookup tables indexed by enum ordinal and sized from values() when the class loads.
 * Each listed constant's slot gets its case number, while slots of any other constant stay 0,
 * which matches no case. For example, if ALL_TRACKS had ordinal 2, slot 2 of the RepeatMode table
 * would hold 3.
 */
package com.stream.alquran;

/**
 * Maps the ordinals of PlaylistStatus and RepeatMode to fixed case numbers 1 to 3, so switches on
 * them do not depend on the order of the constants.
 */
final class PlaybackSwitchMap 
{
	static final int[] $SwitchMap$com$stream$alquran$PlaylistStatus = new int[ PlaylistStatus.values().length ];
	static final int[] $SwitchMap$com$stream$alquran$RepeatMode;

    static 
    {
        // Each assignment has its own try block. A constant that is absent at run time raises
        // NoSuchFieldError, which skips only that slot and lets class loading finish.
        try 
        {
            $SwitchMap$com$stream$alquran$PlaylistStatus[ PlaylistStatus.ERROR_SAVING.ordinal() ] = 1;
        } 
        
        catch ( NoSuchFieldError ex ) { }
        
        try 
        {
            $SwitchMap$com$stream$alquran$PlaylistStatus[ PlaylistStatus.ERROR_LOADING.ordinal() ] = 2;
        } 
        
        catch ( NoSuchFieldError ex ) { }

        try 
        {
            $SwitchMap$com$stream$alquran$PlaylistStatus[ PlaylistStatus.ERROR_EXPANDING.ordinal() ] = 3;
        } 
        
        catch ( NoSuchFieldError ex ) { }

        $SwitchMap$com$stream$alquran$RepeatMode = new int[ RepeatMode.values().length ];
        
        try 
        {
            $SwitchMap$com$stream$alquran$RepeatMode[ RepeatMode.OFF.ordinal() ] = 1;
        } 
        
        catch ( NoSuchFieldError ex ) { }
        
        try 
        {
            $SwitchMap$com$stream$alquran$RepeatMode[ RepeatMode.ONE_TRACK.ordinal() ] = 2;
        } catch ( NoSuchFieldError ex ) { }
        
        try 
        {
            $SwitchMap$com$stream$alquran$RepeatMode[ RepeatMode.ALL_TRACKS.ordinal() ] = 3;
        } catch ( NoSuchFieldError ex ) { }
        
    }
}
