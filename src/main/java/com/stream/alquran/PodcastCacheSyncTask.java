/*
 * Reconciles the podcast screen's playlist entries with storage and the audio service on a
 * background thread. For each item it clears stale downloaded flags, downloads queued remote items
 * that are not live streams, resets stale playing entries, and marks the player's current item. It
 * returns true if any entry was rewritten, and onPostExecute then redraws the list. Both service
 * connections start it after binding.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PodcastCacheSyncTask extends AsyncTask
{
	public PodcastCacheSyncTask ( Podcast12532 _podcast ) 
	{
		this.podcast = _podcast;
	}

	/**
	 * Returns false at once if the playlist or cache service is missing. A started download alone
	 * leaves the result false.
	 */
	protected final Object doInBackground ( Object[] args ) 
	{
		boolean result = false;

		if ( this.podcast.playlist != null && this.podcast.audioCacheService != null ) 
		{ 
			// The storage checks are read once, so a mount change during the loop is seen only on
			// the next run.
			boolean present = StorageChecker.isMounted();
			boolean enabled = StorageChecker.isExternalStorageAvailable();
			
			
			if ( this.podcast.audioService != null ) 
			{
				boolean sameList = this.podcast.playlist.isSamePlaylist( this.podcast.audioService.getPlaylist() ); 
				// Set currentItem to the player's current item if the player is playing the current list,
				// or to an empty AudioItem otherwise
				AudioItem currentItem = ( sameList )? this.podcast.audioService.getCurrentItem() : AudioItem.empty() ;
				int listSize = this.podcast.playlist.size();
				
				// isCancelled is checked before each item, so a cancelled task stops after the
				// item in progress.
				for( int i = 0; i < listSize && isCancelled() == false; i++ ) 
				{
					AudioItem item = this.podcast.playlist.getItem( i );
					
					if ( item == null ) continue;
					final String fileID = item.getUri();
					final boolean isCurrent = item.isSameAs( currentItem );
					if ( this.podcast.audioCacheService.contains( fileID ) == true ) 
					{
						CacheItem ci = this.podcast.audioCacheService.getItem( fileID );
						// With storage unmounted, every downloaded entry is cleared whether or not
						// its file exists; otherwise it is cleared only when hasCachedFile finds
						// no file.
						if ( ci.isDownloaded() == true )
						{ if ( present == false || this.podcast.hasCachedFile( fileID ) ==  false )
						{	
							this.podcast.audioCacheService.putBoolean( fileID, false );
							result = true;
						}}
						
						CacheState cacheState = ci.getState();
						
						// See if the file is queued for download and we can download it
						if ( enabled == true && cacheState == CacheState.QUEUED ) 
						{	
								// Downloads are requested only while external storage is
								// available, and only for remote items that are not live streams.
								if( item.isRemote() == true && item.getSource().isLiveStream() == false )
								{	
									this.podcast.audioCacheService.download( item.getUri() ,false,false );
								}	
						}	
						else if ( ( cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING ) && ( sameList == false || isCurrent == false ) ) 
						{
							// An entry still marked PLAYING or STREAMING that is not the player's
							// current item of this list is stale. For example, after the player
							// moves from item 2 to item 3, item 2 becomes STOPPED.
							this.podcast.audioCacheService.setItem( fileID, CacheState.STOPPED );
							result = true;
						}
					}
					
					// Set the cache state depending on what we know about current playback
			         
			         if ( sameList == true && isCurrent == true )
			         { 
			        	 // This runs whether or not the cache contained fileID. Streaming wins
			        	 // over playing, and a player that is neither playing nor paused leaves
			        	 // the state untouched.
			        	 if ( this.podcast.audioService.isPlaying() == true ) 
			        	 {
			        		 if ( this.podcast.audioService.isStreaming() == true ) 
			        		 {
			        			 this.podcast.audioCacheService.setItem( fileID, CacheState.STREAMING );
			        			 result = true;
			        		 }
			        		 else 
			        		 {
			        			 this.podcast.audioCacheService.setItem( fileID, CacheState.PLAYING );
			        			 result = true;
			        		 }
			        	 }
			        	 else if ( this.podcast.audioService.isPaused() == true ) 
			        	 {	
			        		this.podcast.audioCacheService.setItem( fileID, CacheState.PAUSED );
			        		result = true;
			        	 }	
			         }
			         
				}	
			}
			else 
			{	
				// Without the player, only clear the cached flag where that is needed.
				int listSize = this.podcast.playlist.size();
				for( int i = 0; i < listSize && isCancelled() == false; i++ ) 
				{
					AudioItem item = this.podcast.playlist.getItem( i );

					if ( item == null ) continue;
					String fileID = item.getUri();
					if ( this.podcast.audioCacheService.contains( fileID ) == true ) 
					{
						CacheItem ci = this.podcast.audioCacheService.getItem( fileID );
						if ( ci.isDownloaded() == true )
						{ if ( present == false || this.podcast.hasCachedFile( fileID ) ==  false )
						{
							this.podcast.audioCacheService.putBoolean( fileID, false );
							result = true;
						}}
						
					}
				}	
			}	
			
			
		}
		return new Boolean( result );
	}

	protected final void onCancelled () 
	{
	}

	protected final void onPostExecute ( Object res ) 
	{
		Boolean result = (Boolean) res;
		// The list refreshes only when something changed and the task was not cancelled, and only
		// if an adapter exists.
		if ( isCancelled() == false && result.booleanValue() == true ) 
		{
			BaseAdapter l = (BaseAdapter) this.podcast.getListAdapter();
			
			if ( l != null )
			{
				l.notifyDataSetChanged();
			}
		}
	}

    final Podcast12532 podcast;
}
