package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Handles updates from the audio service, such as play state, position, and
 * errors.
 */
public class Podcast12514$AudioServiceReceiver extends BroadcastReceiver
	{
	/**
	 * Registered in the activity's onStart and unregistered in its onStop.
	 */
	final Podcast12514 activity;

	public Podcast12514$AudioServiceReceiver(Podcast12514 activity)
		{
		this.activity = activity;
		}

	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		
		// If a track from this playlist is playing
		if (activity.isPlayingPlaylist())
			{
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
				{
				String stateString = intent.getStringExtra("com.stream.alquran.extra.STATE");
				int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);

				// Refresh the list so the playing state is shown
				final BaseAdapter trackAdapter = (BaseAdapter) activity.getListAdapter();
				if (trackAdapter != null)
					{
					trackAdapter.notifyDataSetChanged();
					}
				}
			// Else if the track position changed
			else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
				{
				// If the progress bar is valid
				if (activity.progressBar != null)
					{
					// Update the progress view based on the new position
					int trackPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					activity.progressBar.setProgress(trackPosition);
					
					// Update the text view
					String timeText = TimeFormatter.formatMillis(trackPosition);
					if (activity.currentTimeView == null)
						{
						// The view is looked up lazily and cached on the activity.
						activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
						}
					if (activity.currentTimeView != null)
						activity.currentTimeView.setText(timeText);
					
					}
				
				}
			// Else if the notification text changed
			else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
	
				}
			// Else if the track changed
			else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
				{
	
				}
			// Else if the media player encountered an error
			else if ("com.stream.alquran.broadcast.ERROR".equals(action))
				{
				// Show the error message as the status text
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// The error text replaces the status line, and onSaveInstanceState keeps it.
				if (message != null)
					{
					activity.setTrackTitle(message);
					}
				}
			}
		}
	}
