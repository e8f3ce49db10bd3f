/*
 * Receives playback broadcasts from the audio service for the episode screen. A state change is
 * applied only when it comes from player type 2 and concerns the track the episode shows; any
 * other state change puts the screen back to idle. Position updates move the seek bar and are also
 * stored per URI in the cache service, so the position can be restored later. A track change
 * switches the shown track.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

public class Podcast12518_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12518_Episode episode;

	public Podcast12518_Episode$AudioServiceReceiver(Podcast12518_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			// Update UI
			String strState = intent.getStringExtra("com.stream.alquran.extra.STATE");
			int type = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			AudioItem item = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			
			// The playlist's current index must equal the shown track, and the broadcast item must
			// match the playlist's current item; otherwise the state belongs to something else.
			if (type == 2 && episode.m_playlist != null && item != null && episode.m_playlist.getCurrentIndex() == episode.m_currentTrack && item.isSameAs(episode.m_playlist.getCurrentItem())) {
				episode.updatePlaybackState(PlaybackState.valueOf(strState));

				if (PlaybackState.valueOf(strState) == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				// Another player or track is active, so this screen shows zero progress, the play
				// button and no blinking.
				episode.resetProgress();				
				episode.updatePlayButtons(false);
				episode.startBlinker();
			}
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			String audioUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if (episode.isCurrent(audioUri)) {
				int pos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				SeekBar seekBar = episode.getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(pos);
					episode.setTimeCurrent(TimeFormatter.formatMillis(pos));
				}
				
				if (episode.audioCacheService != null) {
					// Positions are stored in milliseconds and read back by restoreProgress and
					// setupSeekBar.
					episode.audioCacheService.putInt(audioUri, pos);
				}
			}
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Ignored
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			// A missing extra gives -1, which differs from any valid shown track and so still
			// calls showTrack.
			int newTrack = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			if (newTrack != episode.m_currentTrack) {
				episode.showTrack(newTrack);
			}
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action) && episode.m_service != null) {
			episode.setStatusText(CacheState.ERROR);
		}
	}
}
