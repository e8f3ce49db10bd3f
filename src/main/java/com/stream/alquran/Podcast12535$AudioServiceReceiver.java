package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Broadcast receiver to receive audio playback messages.
 */
public class Podcast12535$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * This broadcast receiver's parent activity.
	 */
	final Podcast12535 podcast;

	/**
	 * The coupling between the parent and its broadcast receiver.
	 * @param parent the parent activity
	 * @see #podcast
	 */
	public Podcast12535$AudioServiceReceiver(Podcast12535 parent)
	{
		super();
		this.podcast = parent;
	}

	/**
	 * Receive a broadcast audio playback intent. 
	 * @param context the application context
	 * @param intent the intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		// Process only messages from this activity's playlist; not another instance
		final boolean isCurrentPlaylist = podcast.isCurrentPlaylistPlaying();

		if (isCurrentPlaylist)
		{
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
			{
				// Notify the list of the status change
				BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
			{
				// Null after onStop or until set. Updates are dropped then.
				final SeekBar seekBar = podcast.seekBar;

				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

					// SEEK_POSITION defaults to 0 when absent.
					seekBar.setProgress(seekPosition);
					if (podcast.timeCurrentView == null)
					{
						podcast.timeCurrentView = (TextView)podcast.findViewById(R.id.time_current);
					}
					if (podcast.timeCurrentView != null)
					{
						podcast.timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
			}
			else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.stream.alquran.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// A null message leaves the status text unchanged.
				if (message != null)
				{
					podcast.setStatusText(message);
				}
			}
		}
	}
}
