package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that reconciles cache entries with storage and player state,
 * then redraws the list only if something changed.
 */
final class PodcastCacheRefreshTask extends AsyncTask {

	final Podcast12524 podcast;


	/**
	 * Create a new instance.
	 * 
	 * @param podcast Podcast12524 object whose playlist will be checked
	 */
	public PodcastCacheRefreshTask( final Podcast12524 podcast ) {
		super();

		this.podcast = podcast;
	}


	/**
	 * <p>Scan the downloaded files and check which ones have not completed downloading on start.
	 * Also check for ones that need to be downloading that isn't.</p>
	 * 
	 * <p>{@inheritDoc}</p>
	 * 
	 * @return Boolean object set as true if the status of any of the items changed
	 * @see #onPostExecute(Object result)
	 */
	@Override
	protected final Object doInBackground( final Object[] params ) {
		boolean hasChanged = false;

		// Only check when the playlist and the cache service are available
		if ( podcast.playlist != null && podcast.audioCacheService != null ) {
			// A completed item is kept only when this check passes and containsItem finds its
			// file; every other completed item is marked not downloaded.
			final boolean didStorageChange = StorageChecker.isMounted();
			final boolean canWriteStorage = StorageChecker.isExternalStorageAvailable();
			AudioItem currentItem;
			AudioItem episodeItem;
			boolean isCurrentItem;

			if ( podcast.audioService != null ) {

				// Check if the player contains this playlist
				final boolean isCurrentPlaylist = podcast.playlist.isSamePlaylist( podcast.audioService.getPlaylist() );

				// Acquire the current item
				if ( isCurrentPlaylist ) {
					currentItem = podcast.audioService.getCurrentItem();
				} else {
					// When another playlist is loaded, isCurrentItem never decides anything,
					// because every use below also requires isCurrentPlaylist.
					currentItem = AudioItem.empty();
				}
				final int playlistSize = podcast.playlist.size();

				// isCancelled is checked on every pass, so a cancelled scan stops early and keeps
				// whatever changes it already made.
				for ( int i = 0; i < playlistSize && !isCancelled(); ++i ) {

					// Get a reference to the current episode
					episodeItem = podcast.playlist.getItem( i );
					if ( episodeItem != null ) {
						final String key = episodeItem.getUri();

						// Check if the current position is the current track
						isCurrentItem = ( episodeItem.isSameAs( currentItem ) ? true : false );

						// Check if the cache file contains this playlist
						if ( podcast.audioCacheService.contains( key ) ) {

							// Get a reference to the current item
							final CacheItem item = podcast.audioCacheService.getItem( key );

							// Mark a completed item as not downloaded unless storage is mounted and the file is there
							if ( item.isDownloaded() && !( didStorageChange && podcast.isDownloaded( key ) ) ) {
								podcast.audioCacheService.putBoolean( key, false );
								hasChanged = true;
							}

							// Get the state of this item
							final CacheState state = item.getState();

							// Check if the media can be downloaded and if the item needs to be downloaded
							if ( canWriteStorage && state == CacheState.QUEUED ) {

								// Start the download if the item can still be downloaded
								if ( episodeItem.isRemote() && !episodeItem.getSource().isLiveStream() ) {
									// Queued items restart only when storage is writable and the
									// download is unfinished; this step alone does not set
									// hasChanged.
									podcast.audioCacheService.download( episodeItem.getUri(), false, false );
								}
							} else if ( ( state == CacheState.PLAYING || state == CacheState.STREAMING )
									&& ( !isCurrentPlaylist || !isCurrentItem ) ) {
								// A playing or streaming mark on an item the player is not on is
								// reset to STOPPED.
								podcast.audioCacheService.setItem( key, CacheState.STOPPED );
								hasChanged = true;
							}

						}

						// Check if this is the item the player is on
						if ( isCurrentPlaylist && isCurrentItem ) {
							// This runs even for items with no cache entry, so the player's item
							// always gets its live state, and hasChanged is set even if the state
							// was unchanged.
							if ( podcast.audioService.isPlaying() ) {
								if ( podcast.audioService.isStreaming() ) {
									podcast.audioCacheService.setItem( key, CacheState.STREAMING );
									hasChanged = true;
								} else {
									podcast.audioCacheService.setItem( key, CacheState.PLAYING );
									hasChanged = true;
								}
							} else if ( podcast.audioService.isPaused() ) {
								podcast.audioCacheService.setItem( key, CacheState.PAUSED );
								hasChanged = true;
							}
						}
					}
				}
			} else {
				// Without a player only completed downloads are checked; states and queued
				// downloads are left untouched.
				final int playlistSize = podcast.playlist.size();

				for ( int i = 0; i < playlistSize && !isCancelled(); ++i ) {

					// Get a reference to the current episode
					episodeItem = podcast.playlist.getItem( i );
					if ( episodeItem != null ) {
						final String uri = episodeItem.getUri();

						// Check if the cache file contains this playlist
						if ( podcast.audioCacheService.contains( uri ) ) {

							// Check if the download is complete
							if ( podcast.audioCacheService.getItem( uri ).isDownloaded() ) {

								// Keep it if storage is mounted and the file is there
								if ( didStorageChange && podcast.isDownloaded( uri ) ) {
									continue;
								} else {

									// Mark it as not downloaded
									podcast.audioCacheService.putBoolean( uri, false );
									hasChanged = true;
								}
							}
						}
					}
				}
			}
		}

		// Return whether some of the tracks changed status
		return new Boolean( hasChanged );
	}


	/**
	 * Doing nothing here means a cancelled scan keeps the entries it already changed and never
	 * redraws the list.
	 */
	@Override
	protected final void onCancelled() {}


	/**
	 * Refresh the playlist view if the execution task was not canceled and the status of the playlist changed.
	 * 
	 * @param result Boolean object set as true if the status of any of the items changed
	 */
	@Override
	protected final void onPostExecute( final Object result ) {
		// doInBackground always returns a Boolean, so this cast and the unboxing below cannot
		// fail.
		final Boolean hasChanged = (Boolean) result;

		// Refresh the list view if an item in the playlist changed
		if ( !isCancelled() && hasChanged ) {
			// The adapter must be a BaseAdapter; any other adapter type throws ClassCastException
			// here.
			final BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();

			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
