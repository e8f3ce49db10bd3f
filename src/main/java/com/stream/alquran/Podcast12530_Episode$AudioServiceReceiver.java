/*
 * Turns AudioService broadcasts into updates on the episode screen. STATE_CHANGED is applied only
 * when it comes from player type 2 and the playlist's current item is both the track on screen and
 * the item carried in the broadcast; otherwise the screen is reset to a stopped look. The playback
 * state then drives the play and pause buttons, the progress timer and the status line, using the
 * same branches that loadTrack applies when a track is shown. POSITION_CHANGED moves the seek bar
 * and stores the position in the cache, TRACK_CHANGED loads the new track, and ERROR sets the
 * error status.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12530_Episode$AudioServiceReceiver extends BroadcastReceiver {

	public Podcast12530_Episode$AudioServiceReceiver(Podcast12530_Episode podcast12530_Episode) {
		super();
		episode = podcast12530_Episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int type;
		AudioItem item;
		if("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
			type = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			item = (AudioItem)intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			// Every condition must hold. For example, if the service plays index 3 while the
			// screen shows track 5, the result is false and the else branch resets the progress
			// and shows the play button.
			boolean trackSame = type == 2 && episode.playlist != null && item != null && episode.playlist.getCurrentIndex() == episode.currentTrack && item.isSameAs(episode.playlist.getCurrentItem());
			if(trackSame) {
				// The STATE extra is parsed with valueOf each time it is tested, so it must be the
				// exact name of a PlaybackState constant.
				episode.updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
				if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateSeekBar();
					// While playing, the progressRunnable posted by updateSeekBar moves the bar,
					// so the repeating timer is stopped. stopProgressUpdates also makes the
					// current-time text visible again.
					episode.stopProgressUpdates();
					// resolveStatus prefers the cached state. A file cached as DOWNLOADED shows
					// that label, while a file with state NONE shows PLAYING.
					CacheState status = episode.resolveStatus(episode.getCurrentFile(), CacheState.PLAYING);
					episode.setStatus(status);
				} else
				if(PlaybackState.valueOf(state) == PlaybackState.Paused) {
					// On pause the repeating timer runs in place of the seek-bar updates.
					episode.startProgressUpdates();
					episode.setStatus(CacheState.PAUSED);
				} else
				if(PlaybackState.valueOf(state) == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.stopProgressUpdates();
					CacheState status = episode.resolveStatus(episode.getCurrentFile(), CacheState.STOPPED);
					episode.setStatus(status);
				} else
				if(PlaybackState.valueOf(state) == PlaybackState.Preparing) {
					episode.stopProgressUpdates();
					if(episode.playlist != null) {
						AudioItem currentItem = episode.playlist.getItem(episode.currentTrack);
						// The buffering text appears only for a remote item that the cache has not
						// loaded, or when no cache service is bound.
						if(currentItem != null && currentItem.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(currentItem.getUri())))
							episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
				// The goto item is rechecked on every Playing state, because the playing index may
				// now differ from the track on screen.
				if(PlaybackState.valueOf(state) == PlaybackState.Playing)
					episode.updateGotoMenu();
			} else {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.stopProgressUpdates();
			}
		} else
		if("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			// isCurrentFile rejects a null or empty URI, so position events without a file are
			// ignored.
			if(episode.isCurrentFile(fromUri)) {
				// The position is in milliseconds, matching the seek bar's maximum of duration
				// times 1000 set in loadTrack. It is 0 if the extra is missing.
				int pos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				if(episode.getSeekBar() != null) {
					episode.seekBar.setProgress(pos);
					episode.setCurrentTime(TimeFormatter.formatMillis(pos));
				}
				if(episode.audioCacheService != null)
					episode.audioCacheService.putInt(fromUri, pos);
			}
		} else
		if("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			int track = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			// The default of -1 never equals a shown track, but loadTrack ignores an index that
			// has no playlist item.
			if(track != episode.currentTrack)
				episode.loadTrack(track);
		} else
		if("com.stream.alquran.broadcast.ERROR".equals(action) && episode.audioService != null) {
			episode.setStatus(CacheState.ERROR);
		}
	}

	/**
	 * This is the activity updated by every callback. It is set once, in the constructor.
	 */
	final Podcast12530_Episode episode;
}
