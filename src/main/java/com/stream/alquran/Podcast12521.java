/*
 * Shows one podcast's episode list and drives playback, caching and ringtone setting through
 * background services. onStart binds the audio and cache services and registers four receivers
 * that write service results back into this activity's package-private fields, and onStop undoes
 * each of those steps. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded or expanded by the playlist manager service, which answers by broadcast. The
 * playlist and both services are shared state that most actions check for null, and several cache
 * actions fall back to starting the cache service with an intent when it is not bound.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Podcast12521 extends SherlockListActivity implements View.OnClickListener {
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means the theme is not resolved yet. onCreate fills it from ActionBarHelper once, and the
	 * share fallbacks use it for the screen title.
	 */
	int themeId = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	
	boolean audioServiceConnected = false;
	/**
	 * bindAudioService skips binding while either flag is set, and onStop clears both after
	 * unbinding.
	 */
	private boolean audioServiceBinding = false;
	AudioService audioService;
	AudioCacheService audioCacheService;
	
	/**
	 * When set, the next updateListAdapter call that has a playlist and a service may start track
	 * 0, then clears the flag. onCreate resets it to false.
	 */
	boolean needsPlaybackSync;
	private boolean retainingInstance;

	static boolean downloadEnabled = true;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	boolean loadingTrackInfo = false;

	private Podcast12521$AudioServiceReceiver audioServiceReceiver;
	private Podcast12521$AudioCacheServiceReceiver cacheServiceReceiver;
	private Podcast12521$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12521$PlaylistManagerReceiver playlistManagerReceiver;

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
    private boolean cacheServiceBinding;
    boolean cacheServiceBound;

	/**
	 * Holds the list scroll state taken from the restore bundle until onResume applies it once.
	 */
	private Parcelable listState;
	/**
	 * Added to every list position to turn it into a playlist index.
	 */
	private int listOffset;
	private TextView trackTitleView;
	TextView currentTimeView;
	SeekBar seekBar;
	private ImageView backgroundImage;

	private View trackInfoView;
	int trackInfoScrollY;
	
	CacheLoadTask cacheLoadTask;
	
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress remembers a spinner request made before refreshMenuItem exists.
	 * needRefreshAction decides whether the options menu keeps the refresh item at all. Both
	 * survive recreation through the saved bundle.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	
	/**
	 * The running track-info task, which onDestroy cancels.
	 */
	Loadable currentTask;
	
	/**
	 * These track-info fields are kept across recreation in the saved bundle, and onPrepareDialog
	 * reads them when it fills dialog 2.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	
	private RepeatingTask callbackWrapper;
	private String statusText;
	/**
	 * True when the track resources describe a playlist that needs expanding. It selects the
	 * manager load path in onCreate and gates the work done in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	Playlist playlist;
	CacheManager nowPlaying;
	Runnable refreshRunnable;

	public Podcast12521() {
		super();

		audioServiceConnection = new PlaylistServiceConnection2(this);
		cacheServiceConnection = new CacheServiceConnection4(this);
		callbackWrapper = new RepeatingTask(new PlaylistVisibilityToggleRunnable(this));
		refreshRunnable = new PlaylistProgressRunnable(this);
	}

	/**
	 * Builds the share text for one track. It takes the title, adds a parenthesised suffix of
	 * artist, album and formatted date (each only when non-empty), then a space and the URI, and
	 * places the whole into the listening_to string. For title Ep1, artist Ann, album Vol and no
	 * date, the inner text is "Ep1 (Ann, Vol)" followed by a space and the URI. With no title the
	 * URI is used alone, and with neither the string receives an empty argument.
	 */
	private String describeItem(final AudioItem item) {
		String result = "";
		if (item != null) {
			String text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();
				// gotAlbum tests the artist, gotYear tests the album and gotDate tests the date
				// string, and the branches below use them in that sense.
				boolean gotAlbum = (artist != null && artist.length() > 0);
				boolean gotYear = (album != null && album.length() > 0);
				boolean gotDate = (year != null && year.length() > 0);
				
				if (gotAlbum || gotYear || gotDate) {
					String display = text + " (";
					if (gotAlbum) {
						display += artist;
						if (gotYear) {
							display += ", " + album;
						}
						if (gotDate) {
							// The parsed date is shown as an abbreviated date only, without a
							// time.
							long date = DateParser.parse(year).getTime();
							display += ", " + DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (gotYear) {
						display += album;
						if (gotDate) {
							long date = DateParser.parse(year).getTime();
							display += ", " + DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (gotDate) {
						long date = DateParser.parse(year).getTime();
						display += DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					display = display + ")";
					text = display;
				}
				result = text + (text.length() > 0 ? " " : "") + item.getUri();
			} else {
				text = item.getUri();
				if (text != null && text.length() > 0) {
					result = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Checks several conditions before handing the track to SetRingtoneService: external storage
	 * must be mounted, the index must be valid, and the track must not be a live stream. A phone
	 * ringtone is also refused when telephony reports no phone, while notification and alarm
	 * sounds skip that check. Each refusal shows a toast, and the service reports its result by
	 * broadcast.
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone, so only an explicit
						// PHONE_TYPE_NONE blocks ringtones.
						boolean hasPhone = !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file, and the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age is passed in milliseconds: onCreate
	 * sends 0 while track info is involved and one day otherwise.
	 */
	private void loadPlaylistFromCache(final long shouldExpireMilliseconds) {
		Intent intent = new Intent("com.stream.alquran.Podcast12521.PlaylistManager.action.LOAD", null, this, Podcast12521_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12521_playlist.json");
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", shouldExpireMilliseconds);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list. It creates the adapter the first time, and afterwards swaps
	 * in the playlist and, when bound, the cache service. A null list view makes it do nothing.
	 */
	void updateListAdapter(final ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12521));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}

			// Restore the playlist position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// savePlaybackState stores the first visible position and its top pixel offset, so
				// the list reopens where the user left it. The defaults put it at the top.
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// We were updating the list before we had a playlist so we
			// might need to synchronize playback.
			if (needsPlaybackSync && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
				// Track 0 starts only when the service is stopped, or paused on a different
				// playlist, so a paused track of this playlist is left alone. The flag is cleared
				// either way, so this runs once.
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isCurrentPlaylist)
						) {
					playTrack(0);
				}
				needsPlaybackSync = false;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE,
	 * which the repeat button reads to choose the next mode. One shared toast is reused, so rapid
	 * taps replace its text instead of queueing new toasts.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState can keep it. The
	 * view is looked up lazily because playTrack and onStop drop the cached reference.
	 */
	void setStatusText(final String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file path the
	 * service maps it to exists on disk.
	 */
	boolean isCachedFileAvailable(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes trackIndex current, hands the playlist to the bound service and sends its play action,
	 * resuming from any position the cache service stored for that URI. The item is read from the
	 * list adapter, so an adapter must already be set. Without a bound service nothing plays,
	 * although the current index is still moved.
	 */
	final void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekPos = audioCacheService.getInt(item.getUri());
				// Only a stored value of 0 or more is sent as SEEK_TO; a negative value leaves the
				// extra out.
				if (seekPos >= 0) {
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPos);
				}
			}
			startService(intent);
			trackTitleView = null;

			// When no connection exists yet, the play intent also serves as the bind intent.
			if (!audioServiceConnected) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Installs newPlaylist in the service while keeping the track the service is on. If the
	 * service has no playlist, newPlaylist is simply installed. If the service playlist is sameAs
	 * the activity's playlist, the index carry-over is skipped. If it is a different playlist
	 * (isSamePlaylist false), the method returns and the service keeps its own. Otherwise the
	 * current index is copied, or recovered from the service's current item, and the player state
	 * is copied too.
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.sameAs(playlist)) {
					// Only carry the current track over when the service plays the same playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is kept only while it still points at the item the service
					// reports as current. Otherwise that item is looked up first by equality, then
					// by URI, and a missing current item gives -1.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers may pass only the three constants.
	 */
	private String getRingtoneTypeName(final int type) {
		String result;
		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Starts a fresh expansion. A playlist built here without tracks is published as the manager's
	 * current playlist, and the manager is sent the four track resource arrays and the file to
	 * save to after expanding. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
	 * the receiver hides the spinner shown here. If the builder returns null, a toast is shown and
	 * the list is rebound to the playlist already held.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.stream.alquran.Podcast12521.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12521_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this)
            .setName("Podcast12521/podcast_playlist_477679_495624_12521")
            .setExpandMode(ExpandMode.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setDetailActivity("com.stream.alquran.Podcast12521_Episode")
            .build();
        
        if (newPlaylist != null) {
        	Podcast12521_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12521_track_files);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12521_track_titles);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12521_track_descriptions);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12521_track_types);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12521_playlist.json");
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

	/**
	 * Supplies the shuffle mode applied to each playlist this screen builds or loads.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Records the list position for updateListAdapter to restore, plus the playlist's player state
	 * and current track index. The top offset comes from the first visible child, or is 0 when the
	 * list has no children. commit writes synchronously.
	 */
	private void savePlaybackState() {
		final int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		final int top = (v == null ? 0 : v.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					PlaybackState state = playlist.getState();
					editor.putString("playerState", state.name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the bound service's playlist is the same playlist as this screen's. The audio
	 * receiver and the prev and next buttons use it to decide whether the service or the local
	 * cursor moves.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			result = true;
		}
		return result;
	}

	/**
	 * Picks the share text in order. When the service is active, it uses the service's now-playing
	 * text (unless that is the no_track placeholder) followed by the current item's URI. Otherwise
	 * it describes the playlist's current item with describeItem. If both give nothing, it falls
	 * back to listening_to with the screen title, all in a plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String subject = "";

		boolean playing = audioService != null && audioService.isActive();
		if (playing) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0) {
				if (!title.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, title);
				}
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (subject.length() > 0) {
					subject += " ";
				}
				subject += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem item = playlist.getCurrentItem();
				final String itemDescription = describeItem(item);
				subject = itemDescription;
			}
		}

		if (subject.length() == 0) {
			subject = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, subject);
		return result;
	}

	/**
	 * When the refresh menu item does not exist yet, the request is kept in refreshInProgress and
	 * onCreateOptionsMenu replays it. Once the spinner is shown, the pending flag is cleared.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * The manager reads the playlist from its static holder, so the holder is set just before the
	 * SAVE intent is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12521.PlaylistManager.action.SAVE", null, this, Podcast12521_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12521_playlist.json");
		Podcast12521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	final void bindAudioService() {
		// audioServiceBinding is set before the bind, so repeated calls made before the connection
		// callback do not bind twice.
		if (!audioServiceConnected && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedData) {
		super.onActivityResult(requestCode, resultCode, returnedData);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Play
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, the service is told to play index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// Pause
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Stop
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Go to the previous item.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Go to the next item.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode current = getShuffleMode();

				if (current == ShuffleMode.SEQUENTIAL) {
					current = ShuffleMode.SHUFFLE;
					String text = getString(R.string.audio_shuffle_is_on);
				} else {
					current = ShuffleMode.SEQUENTIAL;
					String text = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles the stored mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
				// stored name that is not a RepeatMode constant makes valueOf throw.
				RepeatMode current = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (current) {
					case ALL_TRACKS:
						current = RepeatMode.OFF;
						setRepeatMode(current, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						current = RepeatMode.ALL_TRACKS;
						setRepeatMode(current, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						current = RepeatMode.ONE_TRACK;
						setRepeatMode(current, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	/**
	 * Dispatches the context menu built in onCreateContextMenu, where each item's group id is the
	 * action and its item id is the list position. Every recognised group counts as handled even
	 * when its preconditions fail and nothing happens; any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		if (id != -1) {
			final int index = id + listOffset;
			final int groupId = item.getGroupId();
			switch (groupId) {

				case 15: // play
					playTrack(index);
					handled = true;
					break;

				case 14: // stream
					playTrack(index);
					handled = true;
					break;

				case 16: // pause
					// Pause, stop and rewind act on the service only for the item it is currently
					// on in this same playlist.
					if (audioService != null && playlist != null) {
						final Playlist currentPlaylist = audioService.getPlaylist();
						final boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
						if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
							audioService.refresh();
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 17: // stop
					if (audioService != null && playlist != null) {
						final Playlist currentPlaylist = audioService.getPlaylist();
						final boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
						if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
							audioService.refresh();
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 18: // rewind
					if (audioService != null && playlist != null) {
						final Playlist currentPlaylist = audioService.getPlaylist();
						final boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
						boolean update = false;
						// For the current item, the player seeks to 0 and the stored position is
						// reset. For any other item, only the stored position is reset, so
						// playTrack later starts it from the beginning.
						if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(index), 0);
							}
							update = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
							update = true;
						}
						if (update) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case 1: // set as ringtone
					if (ringtoneMenuEnabled) {
						int type = RingtoneManager.TYPE_RINGTONE;
						setAsRingtone(index, type);
					}
					handled = true;
					break;

				case 2: // set as notification sound
					if (notificationMenuEnabled) {
						int type = RingtoneManager.TYPE_NOTIFICATION;
						setAsRingtone(index, type);
					}
					handled = true;
					break;

				case 3: // set as alarm sound
					if (alarmMenuEnabled) {
						int type = RingtoneManager.TYPE_ALARM;
						setAsRingtone(index, type);
					}
					handled = true;
					break;

				case 4: // share
					Intent result = null;
					if (shareEnabled) {
						String subject = "";
						if (playlist != null) {
							AudioItem entry = playlist.getItem(index);
							if (entry != null) {
								subject = describeItem(entry);
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								}
								result = new Intent(Intent.ACTION_SEND);
								result.setType("text/plain");
								result.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (result != null) {
							startActivity(result);
						}
					}
					handled = true;
					break;

				case 12: // download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						// Only remote, non-live items can be downloaded. The last download
						// argument is the autoplay flag: false here and true for download and
						// play. When the cache service is not bound, the request goes by intent
						// with the AUTOPLAY extra, which the cache receiver checks once the file
						// is downloaded.
						if (item2 != null && item2.isRemote() && !item2.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 11: // download and play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isRemote() && !item2.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 13: // cancel download
					if (playlist != null && audioCacheService != null) {
						final AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.getUri());
						}
					}
					handled = true;
					break;

				case 19: // delete
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(item2.getUri());
							} else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI", item2.getUri());
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 6: // show track info
					if (playlist != null) {
						final AudioItem entry = playlist.getItem(index);
						if (entry != null) {
							if (entry.getSource().isLiveStream()) {
							}
							// trackInfoItem carries the item into onPrepareDialog for dialog 3,
							// which starts the metadata load.
							trackInfoItem = entry;
							showDialog(3);
						}
					}
					handled = true;
					break;

			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.audio_list);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setupActionBar(bar, false, Podcast12521.homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, bar, themeId);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12521_background_image);
		}

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

		// Set when a track-info fetch was in progress before the activity was recreated.
		boolean updating = false;

		if (icicle != null) {
			this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				updating = true;
			}

			// Restore track info.
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			
			// Status text.
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			
			// Refresh progress.
			refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		// Load or build the playlist unless the playlist manager already holds one.
		this.needsPlaybackSync = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no new request is made. In that case only the expandable flag is recomputed on a
		// fresh start, and the spinner is shown while expanding.
		if (!Podcast12521_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12521_track_types, R.array.Podcast12521_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the cached playlist; it expires after a day unless track info
				// is being shown or retrieved.
				long expireTimeMs = 86400000;
				if (showingTrackInfo || updating) {
					expireTimeMs = 0;
				}
				loadPlaylistFromCache(expireTimeMs);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays and
				// bound without involving the manager.
				playlist = new PlaylistExpander(this)
					.setName("Podcast12521/podcast_playlist_477679_495624_12521")
					.setTracks(this,
							R.array.Podcast12521_track_files,
							R.array.Podcast12521_track_titles,
							R.array.Podcast12521_track_descriptions,
							R.array.Podcast12521_track_types
						)
					.setExpandMode(ExpandMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setDetailActivity("com.stream.alquran.Podcast12521_Episode")
					.build();
				updateListAdapter(lv);
			}
		} else {
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12521_track_types, R.array.Podcast12521_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast12521_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }
	
	/**
	 * Builds the per-track menu, using group ids as action codes and the list position as item id,
	 * which onContextItemSelected decodes. Items that can play from the device (not remote, local
	 * or fully cached) get play, pause, stop, rewind and delete according to the playback state.
	 * Remote uncached items get download, cancel and stream options according to the cache state.
	 * Without a bound cache service only share and track info appear, and an invalid index adds
	 * nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(index)) {

			// Set the context menu header.
			AudioItem dataObject = playlist.getItem(index);
			if (dataObject != null) {
				menu.setHeaderTitle(dataObject.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				if (dataObject == null || !dataObject.isRemote() || dataObject.isLocal() || audioCacheService.isLoaded(dataObject.getUri())) {
					final boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);

					PlaybackState state = playlist.getState();

					// Play is offered unless this item is the one currently playing.
					if (!isCurrentItem || state != PlaybackState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentItem) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						// Rewind appears for the current item when the player is past position 0,
						// or for another item when the cache service holds a saved position above
						// 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getInt(dataObject.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (dataObject != null && audioCacheService.isLoaded(dataObject.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				} else {
					if (downloadEnabled) {
						String uri = dataObject.getUri();
						boolean menuOption = false;
						if (audioCacheService != null) {
				            CacheState state = audioCacheService.loadItem(uri);
				            // Download is offered only when the file is not queued, downloading,
				            // downloaded or playing. Download and play is also held back while the
				            // file is streaming.
				            if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				            	menuOption = true;
				            }
			            }
						if (menuOption) {
							if (audioCacheService.loadItem(dataObject.getUri()) != CacheState.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean menuOption = false;
					String uri = dataObject.getUri();
					if (audioCacheService != null) {
						CacheState state = audioCacheService.loadItem(uri);
						if (state == CacheState.DOWNLOADING) {
			            	menuOption = true;
			            }
					}
					if (menuOption) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					menuOption = false;
					uri = dataObject.getUri();
					if (audioCacheService != null) {
						CacheState state = audioCacheService.loadItem(uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
			            	menuOption = true;
			            }
					}
					if (menuOption) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}

					final boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);

					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(dataObject.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}

	/**
	 * Dialog 0 is the about box, 2 is the track info view and 3 is the progress shown while track
	 * info loads. The view inflated for dialog 2 is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 0:
				result = AboutDialog.createAboutDialog(this);
				break;
			case 2:
				LayoutInflater i = LayoutInflater.from(this);
				trackInfoView = (View)i.inflate(R.layout.audio_track_info, null);
		        result = new AlertDialog.Builder(this)
			            .setTitle(R.string.track_info_dialog_title)
			            .setView(trackInfoView)
			       	 	.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
			       	 	.setOnCancelListener(new TrackInfoCancelListener(this))
		                .create();
				break;
			case 3:
		        ProgressDialog prog = new ProgressDialog(this);
		        result = prog;
		        prog.setMessage(getString(R.string.getting_track_info));
		        prog.setIndeterminate(true);
		        prog.setOnCancelListener(new Podcast12521ProgressCancelListener(this));
		        break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * The share provider gets a fresh intent from createShareIntent each time the menu is built.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
	 * is shown on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider provider = (ShareActionProvider)menuItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Cancels any running track-info task and drops the references to the service, the pending
     * item and the background image drawables. The service connections are released in onStop, not
     * here.
     */
    @Override
    protected void onDestroy() {
    	ActivityHooks.onDestroy(this);
        super.onDestroy();

        final AudioService service = audioService;
        
        if (currentTask != null) {
        	currentTask.cancel(true);
        	currentTask = null;
        }
    	trackInfoItem = null;
    	audioService = null;
    	
    	// Free the background image.
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }

	/**
	 * Opens the episode screen for the tapped track. The playlist travels through the manager's
	 * static holder, and only the index goes in the intent.
	 */
	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		int index = listOffset + position;

		// Open the episode screen for the selected track.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast12521_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12521_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityStarter starter = new ActivityStarter(this, intent);
			ActivityHooks.launch(this, starter);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			
			// Shuffle items are not handled here and fall through to ActionBarHelper and the
			// superclass.
			case R.id.shuffle_mode_on:
				handled = false;
				break;
	
			case R.id.shuffle_mode_off:
				handled = false;
				break;
	
			// Repeat items count as handled only when a playlist exists. Otherwise they fall
			// through to ActionBarHelper and the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					final Playlist currentPlaylist = audioService.getPlaylist();
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
					final int index = playlist.getCurrentIndex();
					if (isCurrentPlaylist && index != -1) {
						Intent intent = new Intent(this, Podcast12521_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast12521_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
	
			case R.id.share:
				Intent result = createShareIntent();
				startActivity(result);
				handled = true;
				break;
	
			case R.id.refresh:
				// The list position is saved first, so the rebuilt list reopens at the same place.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
	
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
		}
		if (handled || ActionBarHelper.handleMenuItem(this, item)) {
			// Corresponding handler code has run. Don't invoke anything else.
			handled = true;
		} else {
			// Bubble unexpected results up the chain.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Position and playback are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
	}

    /**
     * For dialog 2, fills the track info view from the trackInfo fields, showing each heading,
     * divider and text only when its value is non-empty. For dialog 3, starts the metadata task
     * that matches the item. A live stream is queried by URI with ProgressTask, an asset is opened
     * from the app's assets under the playlist folder, and anything else is loaded by URI. The
     * callback handler receives the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
        		// Set the track title.
        		TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (text != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				text.setText(trackInfoTitle);	
        			} else {
        				text.setText(getString(R.string.track_has_no_title));
        			}
        		}
        		
        		// Set the track artist.
                View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View line = (View)trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
		        		text.setText(trackInfoArtist);	
        			}
		            if (text != null) {
		            	text.setVisibility(View.VISIBLE);
		            }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
		            if (text != null) {
		            	text.setVisibility(View.GONE);
		            }
                }

            	// Set the track album.
                heading = (View)trackInfoView.findViewById(R.id.album_heading);
                line = (View)trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
		        		text.setText(trackInfoAlbum);	
        			}
        			if (text != null) {
        				text.setVisibility(View.VISIBLE);
        			}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
        			if (text != null) {
        				text.setVisibility(View.GONE);
        			}
                }
                
                // Set the track year.
                heading = (View)trackInfoView.findViewById(R.id.year_heading);
                line = (View)trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (text != null) {
            			text.setText(trackInfoYear);
            		}
            		if (text != null) {
            			text.setVisibility(View.VISIBLE);
            		}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
           			if (text != null) {
           				text.setVisibility(View.GONE);
           			}
                }

                // Set the shoutcast info.
                heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                    if (text != null) {
                    	text.setText(trackInfoShoutcast);
                    }
                    if (text != null) {
                    	text.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                    if (text != null) {
                    	text.setVisibility(View.GONE);
                    }
                }
                
                // Set the track description.
                heading = (View)trackInfoView.findViewById(R.id.description_heading);
                line = (View)trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                    if (text != null) {
		        		text.setText(trackInfoDescription);	
			        	text.setVisibility(View.VISIBLE);
			        	
			        	final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		            	if (scrollview != null) {
		            		// The scroll is posted so it runs after the new description has been
		            		// laid out.
		            		scrollview.post(new ScrollToTopRunnable(this, scrollview));
		            	}
                    }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
       	        	if (text != null) {
        	        	text.setVisibility(View.GONE);
        			}
                }
        	}
        } else if (id == 3) {
        	final AudioItem item = trackInfoItem;
         	if (item != null) {
        		boolean streaming = item.getSource().isLiveStream();

        		if (streaming) {
                	MetadataCallbackHandler callbackHandler = new MetadataCallbackHandler(this, item);
                	ProgressTask task = new ProgressTask(callbackHandler);
                	currentTask = task;
        			trackInfoItem = item;
        			task.execute(item.getUri());
        		} else {
	               	PlaylistTrackInfoCallbackHandler callbackHandler = new PlaylistTrackInfoCallbackHandler(this, item);
	               	
	               	if (item.isAsset()) {
	               		MetadataLoadTask task = new MetadataLoadTask(callbackHandler);
	               		currentTask = task;
		               	trackInfoItem = item;
		               	try {
		               		String track = item.getUri();
		               		String path = playlist != null ? playlist.getFolder() : null;
		               		// The asset path is folder/uri, or the uri alone when the folder is
		               		// null or empty; folder a and uri b.mp3 open a/b.mp3.
		               		if (path != null && !"".equals(path)) {
		               			path += "/" + track;
		               		} else {
		               			path = track;
		               		}
		               		AssetFileDescriptor file = getAssets().openFd(path);
		               		task.execute(file);
		               	} catch (IOException e) {
		               		e.printStackTrace();
		               		currentTask = null;
			               	trackInfoItem = null;
		               		if (handler != null) {
		            	    	handler.post(new PlaylistTrackDetailsRunnable(this, item));
		               		}
		               	}
	               	} else {
	               		MetadataLoader task = new MetadataLoader(callbackHandler);
		            	currentTask = task;
	        			trackInfoItem = item;
	        			task.execute(item.getUri());
	               	}
        		}
        	} else {
        		// With no item to look up, an error runnable is posted to the handler instead of
        		// running during dialog preparation.
        		if (handler != null) {
        			handler.post(new PlaylistTrackInfoErrorRunnable(this));
        		}
        	}
        }
    }

	/**
	 * The go-to-current item is visible only when the service plays this playlist and a current
	 * index is set, the same test the menu handler applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
	        if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
		        menuItem.setVisible(isCurrentPlaylist && index != -1);
	        } else {
	        	menuItem.setVisible(false);
	        }
        }

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * An EXPANDED status triggers a new expansion, and SAVED triggers a reload with a one-day max
	 * age. Other statuses, and playlists that are not expandable, do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-expand or reload the playlist depending on the playlist manager's status.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast12521_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// The state is only kept here; onResume applies it to the list and clears it.
		listState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores the list scroll state and every track-info and refresh field under the same keys that
	 * onCreate reads back. The track-info scroll offset is captured only while that dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list scroll state.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Save the item current being retrieved from the server, if applicable.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save track info.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio and cache services unless they are already bound or binding. Each receiver
	 * is registered only when none is held, so repeated starts do not register twice. onStop
	 * undoes each step and nulls the receivers, so the next onStart registers them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		
        // Refresh the action bar in case the theme has changed.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
        playMode = PodcastPreferences.getPlayMode(this);

		// Start the audio service.
		bindAudioService();

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Podcast12521$AudioCacheServiceReceiver(this);
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		
		// Listen to audio service state changed.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12521$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12521$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast12521$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Releases what onStart acquired. The playlist is saved unless the manager is already saving
	 * or expanding. The adapter's status source is cleared before the cache service is unbound,
	 * and cached view references are dropped so they are found again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast12521_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource((CacheManager)null);
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
		
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService service = audioService;
	}
}
