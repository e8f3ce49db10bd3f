/*
 * Background pass that brings the cache service's per-URI records into line with the playlist and
 * the playback service, then refreshes the list if anything changed. doInBackground walks every
 * playlist item. It clears the saved flag of files no longer found on storage and queues downloads
 * for queued remote items that are not live streams. It sets STOPPED on other items marked PLAYING
 * or STREAMING and gives the service's current item its live state. The Boolean it returns tells
 * onPostExecute whether to call notifyDataSetChanged. Both the cache and playback connections
 * create and execute a new instance after binding.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask6 extends AsyncTask
{
    final Podcast12526 podcast;

    public CacheRefreshTask6( Podcast12526 inPodcast )
    {
        super();
        podcast = inPodcast;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground( Object[] params )
    {
        // Set whenever any cache record is rewritten; onPostExecute refreshes the list only when
        // it is true.
        boolean playlistUpdated = false;

        if ( this.podcast.playlist != null && this.podcast.audioCacheService != null )
        {
            // Storage state is read once per pass, so a mount change during the loop is seen only
            // on the next pass.
            boolean cardMounted = StorageChecker.isMounted();
            boolean cardWriteable = StorageChecker.isExternalStorageAvailable();

            if ( this.podcast.audioService != null )
            {
                // With a different playlist, serviceItem is AudioItem.empty(); the play-state
                // block below also needs playlistMatchesService, so no item is marked as playing.
                boolean playlistMatchesService = this.podcast.playlist.isSamePlaylist( this.podcast.audioService.getPlaylist() );
                AudioItem serviceItem = playlistMatchesService ? this.podcast.audioService.getCurrentItem()
                        : AudioItem.empty();
                int trackCount = this.podcast.playlist.size();

                // isCancelled is checked before each item, so cancel() stops the pass between
                // items; records already rewritten stay rewritten.
                for( int i = 0; i < trackCount && !isCancelled(); ++i )
                {
                    AudioItem item = this.podcast.playlist.getItem( i );
                    if( item != null )
                    {
                        String itemKey = item.getUri();
                        boolean sameAsServiceItem = item.isSameAs( serviceItem );

                        if( this.podcast.audioCacheService.contains( itemKey ) )
                        {
                            CacheItem cacheItem = this.podcast.audioCacheService.getItem( itemKey );
                            // The saved flag is cleared when storage is unmounted or isCachedFile
                            // returns false for the key.
                            if( cacheItem.isDownloaded() && ( !cardMounted || !this.podcast.isCachedFile( itemKey ) ) )
                            {
                                this.podcast.audioCacheService.putBoolean( itemKey, false );
                                playlistUpdated = true;
                            }

                            CacheState state = cacheItem.getState();
                            // A QUEUED item on writable storage goes to the download branch. Any
                            // other state, or any state on storage that cannot be written, only
                            // gets the stale-playing check.
                            if( !cardWriteable || state != CacheState.QUEUED )
                            {
                                // Example: item 3 is still PLAYING but the service is now on item
                                // 5, so item 3 becomes STOPPED.
                                if( ( state == CacheState.PLAYING || state == CacheState.STREAMING )
                                        && ( !playlistMatchesService || !sameAsServiceItem ) )
                                {
                                    this.podcast.audioCacheService.setItem( itemKey, CacheState.STOPPED );
                                    playlistUpdated = true;
                                }
                            }
                            else if( item.isRemote() && !item.getSource().isLiveStream() )
                            {
                                // Only remote items are downloaded, and live streams are skipped.
                                this.podcast.audioCacheService.download( item.getUri(), false, false );
                            }
                        }

                        // Runs even when the cache held no record for the key. A service that is
                        // neither playing nor paused leaves the record unchanged.
                        if( playlistMatchesService && sameAsServiceItem )
                        {
                            if( this.podcast.audioService.isPlaying() )
                            {
                                if( this.podcast.audioService.isStreaming() )
                                {
                                    this.podcast.audioCacheService.setItem( itemKey, CacheState.STREAMING );
                                    playlistUpdated = true;
                                }
                                else
                                {
                                    this.podcast.audioCacheService.setItem( itemKey, CacheState.PLAYING );
                                    playlistUpdated = true;
                                }
                            }
                            else if( this.podcast.audioService.isPaused() )
                            {
                                this.podcast.audioCacheService.setItem( itemKey, CacheState.PAUSED );
                                playlistUpdated = true;
                            }
                        }
                    }
                }

            }
            else
            {
                // Without a playback service only the saved-flag check runs, and play states are
                // left untouched.
                int trackCount = this.podcast.playlist.size();
                for( int i = 0; i < trackCount && !isCancelled(); ++i)
                {
                    AudioItem item = this.podcast.playlist.getItem( i );
                    if( item != null )
                    {
                        String itemKey = item.getUri();
                        if( this.podcast.audioCacheService.contains( itemKey ) )
                        {
                            CacheItem cacheItem = this.podcast.audioCacheService.getItem( itemKey );
                            if( cacheItem.isDownloaded() && ( !cardMounted || !this.podcast.isCachedFile( itemKey ) ) )
                            {
                                this.podcast.audioCacheService.putBoolean( itemKey, false );
                                playlistUpdated = true;
                            }
                        }
                    }
                }
            }
        }

        // The raw AsyncTask type returns Object, so the flag is boxed here and unboxed in
        // onPostExecute.
        return new Boolean( playlistUpdated );
    }

    @Override
    protected final void onPostExecute( Object result )
    {
        Boolean playlistUpdated = (Boolean) result;
        // A cancelled task skips the refresh even if records were rewritten.
        if( !isCancelled() && playlistUpdated )
        {
            BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
            if( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }
}
