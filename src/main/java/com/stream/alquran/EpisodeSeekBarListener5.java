package com.stream.alquran;

import android.widget.SeekBar;

    final class EpisodeSeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
		final Podcast12518_Episode episode;
		
		EpisodeSeekBarListener5(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags act. Calls to setProgress from the updater arrive here with fromUser
			// false.
			if (fromUser && episode.audioService != null) {
				boolean playlistCurrent = episode.playlist != null && 
						episode.playlist.isSameAs(episode.audioService.getPlaylist());
				boolean playitemCurrent = playlistCurrent && 
						episode.audioService.getCurrentIndex() == episode.itemIndex;
				
				// The player seeks only when it is on this episode. Otherwise only the label and
				// the saved position change.
				if (playitemCurrent) {
					episode.audioService.seekTo(progress);
				}

				episode.setTimeText(TimeFormat.makeTimeString(progress));
				
				if (episode.audioCacheService != null) {
					// The position is saved under this episode's key even when the player is on
					// another item.
					episode.audioCacheService.putInt(episode.currentKey(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
