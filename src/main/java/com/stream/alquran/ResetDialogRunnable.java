/*
 * Shows the track info dialog with only the item's title and description, clearing the artist,
 * album, year and stream fields. It first removes dialog 3 and forgets the pending item and task.
 */
package com.stream.alquran;

final class ResetDialogRunnable implements Runnable 
{
	ResetDialogRunnable ( Podcast12532 _podcast, AudioItem itemR ) 
	{
		this.podcast = _podcast;
		this.item = itemR;
	}

	public final void run () 
	{
		this.podcast.removeDialog( 3 );
		this.podcast.trackInfoItem = null;
		this.podcast.currentTask = null;
		
		// Title is from playlist
		this.podcast.trackInfoTitle = this.item.getTitle();
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.getDescription();
		
		// The scroll offset resets, so the dialog opens at its top.
		this.podcast.trackInfoScrollY = 0;
		
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog( 2 );    
	}

	final Podcast12532 podcast;
	final AudioItem item;
}
