/*
 * Shows a podcast's episodes as a list and drives playback, downloads and per-track actions
 * through two bound services: an audio player and an audio cache. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by
 * Podcast12515_PlaylistManager. The loaded or expanded result returns as a broadcast that
 * PlaylistManagerReceiver adopts into the playlist field. The playlist, audioService and
 * audioCacheService fields are shared by the UI handlers and the four nested receivers, and the
 * handlers check them for null before use. onStart binds the services and registers the receivers,
 * and onStop releases all of them, so service broadcasts reach the screen only between those two
 * calls. Context menu entries carry a group id for the action and the raw list position as the
 * item id, which onContextItemSelected decodes.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.widget.ListAdapter;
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

public class Podcast12515 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance. When false, onCreateContextMenu leaves out the
	 * download and download-and-play entries for remote tracks.
	 */
	static boolean downloadEnabled = true;

	/**
	 * Asked in onCreate whether the action bar for the "list" screen should show home-as-up
	 * navigation.
	 */
	private static HomeAsUpHelper styleHelper = new HomeAsUpHelper();

	/**
	 * -1 means no theme has been resolved yet. onCreate fills it from ActionBarHelper, and the
	 * value is then reused for the action bar and the share fallback title.
	 */
	int themeId = -1;

	/**
	 * Starts as STREAM and is overwritten from PodcastPreferences in every onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * Created lazily by setRepeatMode and then reused, with only its text replaced, for each later
	 * repeat message.
	 */
	private Toast statusToast = null;

	/**
	 * Null until the playback service is bound, and set back to null in onDestroy. Readers here
	 * check it first, or reach it only after isPlayingThisPlaylist has returned true, which needs
	 * it non-null.
	 */
	AudioService audioService;

	/**
	 * Together with bindingInProgress, this stops startAudioService and playTrack from issuing a
	 * second bindService. onStop clears both after unbinding.
	 */
	boolean serviceBound = false;

	/**
	 * Set before each bindService call and cleared in onStop, so a bind that is still pending is
	 * not requested again.
	 */
	private boolean bindingInProgress = false;

	/**
	 * When true, onStop unbinds the cache connection and resets both cache flags.
	 */
	boolean audioCacheBound;

	/**
	 * Status source for the list adapter and target of direct download, cancel, delete and
	 * position calls. Where it is null, the code sends intents to AudioCacheService instead.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Set when the cache bind is requested in onStart, so later onStart calls do not bind again
	 * before onStop resets it.
	 */
	private boolean audioCacheStarted;

	/**
	 * These flags gate the context menu. With these initial values, groups 1 to 3 (ringtone,
	 * notification and alarm) are consumed but do nothing, and the share entry is added.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled = false;

	/**
	 * Inflated once by onCreateDialog(2) and refilled by onPrepareDialog(2) each time the
	 * track-info dialog is shown.
	 */
	private View trackInfoView;

	/**
	 * Saved and restored across recreation. If it is set, onCreate asks for a playlist load with a
	 * max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * The track whose details dialog 3 is loading. onSaveInstanceState stores it so a recreated
	 * activity knows a load was pending.
	 */
	AudioItem trackInfoItem;

	/**
	 * These strings fill the rows of the track-info dialog. A null or empty value hides that row,
	 * except for the title, which falls back to a placeholder text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState
	 * while the dialog is showing.
	 */
	int trackInfoScrollY;

	/**
	 * The metadata load started by onPrepareDialog(3). onDestroy cancels it, and an asset that
	 * fails to open clears it.
	 */
	Loadable currentLoadTask;

	/**
	 * The list's data. It is replaced when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives, and
	 * published to the playlist manager before saving or opening an episode.
	 */
	Playlist playlist;

	CacheManager playlistListener;

	/**
	 * True when the track arrays can be expanded. The playlist then comes from the manager
	 * service, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Records that a refresh spinner is wanted while no refresh menu item exists yet.
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean refreshInProgress;

	/**
	 * Null whenever the refresh action was removed from the options menu, so showRefreshing and
	 * hideRefreshing then only update the flag.
	 */
	private MenuItem refreshMenuItem;

	boolean autoAdvanceFlag = false;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Used by onPrepareDialog to post fallback runnables when track info cannot be loaded.
	 */
	private final Handler handler = new Handler();

	/**
	 * Started when the cache reports that this podcast's cache file is LOADED, and cancelled in
	 * onStop.
	 */
	CacheRefreshTask2 cacheLoadTask;

	/**
	 * Display rotation recorded at the end of onCreate. It stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Set while a configuration change retains the instance, and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Controls whether the refresh item stays in the options menu. It is restored from the bundle
	 * or set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Connection objects passed to bindService and unbindService. The same instances must be used
	 * for both calls to match a binding.
	 */
	private ServiceConnection audioServiceConnection = new PlaylistServiceConnection(this);

	private ServiceConnection audioCacheConnection = new CacheServiceConnection2(this);

	private RepeatingTask serviceCallback = new RepeatingTask(new PlaylistBlinkRunnable(this));

	SeekBar seekBar;

	TextView timeCurrentView;

	/**
	 * ListView state taken in onSaveInstanceState, held from onRestoreInstanceState until onResume
	 * applies it, then cleared so it is applied only once.
	 */
	private Parcelable listState;

	/**
	 * Last text put in the track title view, saved in the bundle so onCreate can show it again.
	 */
	private String statusText;

	Runnable uiRunnable = new PlaybackProgressRunnable(this);

	private TextView trackTitleView;

	private ImageView backgroundImage;

	/**
	 * Added to every adapter position before indexing the playlist. Context menu items carry the
	 * raw position, and onContextItemSelected adds the offset once.
	 */
	private int listOffset;

	/**
	 * When true, the next refreshList starts track 0 if the service is stopped or paused on
	 * another playlist, then clears the flag. onCreate resets it to false.
	 */
	boolean pendingPlaybackSync;

	/**
	 * Builds a "listening to" sentence for one track. It starts from the title and adds album,
	 * artist and year in parentheses, then the URI. For example, title "Intro", artist "X" and no
	 * album or year give "Intro (X) " plus the URI. Album "A" with a year gives "Intro (A, " plus
	 * the short formatted date and ")". A track without a title yields only its URI. A null item
	 * formats the string resource with an empty description.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String itemTitle = item.getTitle();

			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = item.getAlbum();
				String itemArtist = item.getArtist();
				String itemYear = item.getYear();
				boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
				boolean haveYear = itemYear != null && itemYear.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					itemTitle += " (";

					if (haveAlbum) {
						itemTitle += itemAlbum;

						if (haveArtist) {
							itemTitle += ", " + itemArtist;
						}

						if (haveYear) {
							// The year string is parsed by DateParser and shown as a short,
							// abbreviated date rather than as stored.
							itemTitle += ", "
									+ DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						itemTitle += itemArtist;

						if (haveYear) {
							itemTitle += ", "
									+ DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (haveYear) {
							itemTitle += DateUtils.formatDateTime(this, DateParser.parse(itemYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					itemTitle += ")";
				}

				if (itemTitle.length() > 0) {
					itemTitle += " ";
				}

				itemTitle += item.getUri();

				description = itemTitle;
			} else {
				String filename = item != null ? item.getUri() : null;

				if (filename != null && filename.length() > 0) {
					description = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks SetRingtoneService to install one playlist track as a ringtone, notification or alarm
	 * sound. It sends the item, the playlist folder and the type as extras. It needs mounted
	 * external storage, a playlist, a valid index and a track that is not a live stream. Each
	 * check that fails shows its own long toast, and no intent is sent.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		boolean mediaIsAvailable = Environment.MEDIA_MOUNTED.equals(state);

		if (mediaIsAvailable) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast
								.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
										Toast.LENGTH_LONG).show();
					} else {
						// A phone type other than PHONE_TYPE_NONE is taken to mean the device has
						// a phone radio.
						TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
						boolean canSetRingtone = telephony != null
								&& telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

						// Only the ringtone type needs that radio. On a device without one,
						// notification and alarm sounds are still sent, while a ringtone request
						// shows the Wi-Fi toast.
						if (canSetRingtone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
					.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getRingtoneLabel(int type) {
		String title;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			title = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			title = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			title = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return title;
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing the argument as the
	 * max-age extra. onCreate passes 0 or one day, and onRestart passes one day. The answer comes
	 * back as PLAYLIST_LOADED, which is adopted, or PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(long minCacheTime) {
		Intent loadIntent = new Intent("com.stream.alquran.Podcast12515.PlaylistManager.action.LOAD", null, this,
				Podcast12515_PlaylistManager.class);
		loadIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12515_playlist.json");
		loadIntent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", minCacheTime);
		startService(loadIntent);
	}

	/**
	 * Binds the playlist to the list and restores the scroll spot. The first call creates a
	 * PlaylistAdapter. Later calls swap in the current playlist, and the cache status source when
	 * it is bound. It then scrolls to the index and top offset stored by savePosition. Both
	 * default to 0, which gives the top of the list.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast12515);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);

					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int y = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, y);
			}

			// One-time start-up sync. If the service is stopped, or paused on a different
			// playlist, track 0 of this list starts. Playback already running or paused on this
			// playlist is left alone.
			if (pendingPlaybackSync && playlist != null && audioService != null) {
				boolean onService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !onService)) {
					playTrack(0);
				}

				pendingPlaybackSync = false;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, and persists its name under
	 * REPEAT_MODE. The repeat indicator reads that value back to choose the next mode. A null or
	 * empty message shows no toast, which is how the options menu items call it.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// This preference file name must match the one the repeat indicator reads in onClick, or
		// the cycle would restart from OFF.
		SharedPreferences prefs = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (statusToast != null) {
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Stores the text for the bundle and looks up the title view only when no reference is cached.
	 * playTrack and onStop null that reference so the next call looks it up again.
	 */
	private void setTitleText(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// True when a cached copy of the given track exists on storage.
	boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts playback of one list position on the bound service. It moves the playlist cursor,
	 * hands the playlist to the service and sends the play action with TRACK_INDEX. The list
	 * adapter must already be set, because the item is read from it. If the service is not bound,
	 * nothing is sent.
	 */
	final void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		ListAdapter listAdapter = getListAdapter();
		AudioItem item = (AudioItem) listAdapter.getItem(position);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);

				// Resume from the position remembered by the cache
				if (audioCacheService != null) {
					// The cache keeps a stored int per URI, which this code uses as a resume
					// point. For example, 0 sends SEEK_TO 0, and a negative value sends no seek
					// extra, so the service picks its own position.
					int pos = audioCacheService.getInt(item.getUri());

					if (pos >= 0) {
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", pos);
					}
				}

				startService(intent);
				// Forces setTitleText to look the title view up again after playback starts.
				trackTitleView = null;

				// The play intent doubles as the bind intent, so a screen that was not yet bound
				// attaches to the service it just started.
				if (!serviceBound) {
					bindingInProgress = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Hands the list's playlist to the service while keeping their positions consistent. If the
	 * service holds the very same playlist, only the player state is copied. If it holds an equal
	 * playlist but a different object, the list's cursor is moved to the track the service is
	 * playing. If the service has no playlist, it takes this one at once.
	 */
	private void syncServicePlaylist(Playlist listViewPlaylist) {
		if (audioService != null && listViewPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// If the service is on a different playlist altogether, the method returns without
				// handing this list to the service.

				if (!servicePlaylist.sameAs(playlist)) {
					if (servicePlaylist.isSamePlaylist(listViewPlaylist)) {
						int servicePos = servicePlaylist.getCurrentIndex();
						boolean isMatch = false;

						// The service's own index is trusted only when the item there is the item
						// it is playing. Otherwise the playing track is searched for in this list,
						// first as an item and then by URI. For example, if the service is at 3
						// but the track is found at 5 here, the cursor becomes 5.
						if (servicePos != -1) {
							isMatch = AudioItem.isSame(servicePlaylist.getItem(servicePos),
									audioService.getCurrentItem());
						}

						if (!isMatch) {
							AudioItem serviceTrack = audioService.getCurrentItem();
							servicePos = -1;

							if (serviceTrack != null) {
								servicePos = listViewPlaylist.indexOf(serviceTrack);

								if (servicePos == -1) {
									servicePos = listViewPlaylist.indexOfUri(serviceTrack.getUri());
								}
							}
						}

						// Not finding the track gives -1, which is not a valid index, so the
						// list's cursor is left where it was.
						if (listViewPlaylist.isValidIndex(servicePos)) {
							listViewPlaylist.setCurrentIndex(servicePos);
						}
					} else {
						return;
					}
				}

				listViewPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(listViewPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True only when a service is bound and its playlist is the same playlist as this screen's.
	 * Transport buttons, receivers and menus use it to decide whether to drive the service or the
	 * local cursor.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;

		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isPlaying;
	}

	/**
	 * Supplies the shuffle mode used when playlists are built, expanded or reloaded, and by the
	 * shuffle indicator click.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Records the first visible row and its top pixel offset, so refreshList can restore the exact
	 * spot with setSelectionFromTop. For example, row 7 scrolled 20 px above the top is stored as
	 * 7 and -20. An empty list has no child, so the offset stored is 0. With a playlist present,
	 * it also stores the player state name and the current track index.
	 */
	private void savePosition() {
		ListView listView = getListView();
		int position = listView.getFirstVisiblePosition();
		View itemView = listView.getChildAt(0);
		int y = itemView == null ? 0 : itemView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", y);

				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Builds the text shared by the share action, in order of preference. First comes the active
	 * service's now-playing text, unless it is the "no track" placeholder, followed by the playing
	 * item's URI. Next comes a description of this playlist's current item. Last comes a
	 * "listening to" line with the action bar title when the message is still empty.
	 */
	private Intent buildShareIntent() {
		String message = "";

		if (audioService != null && audioService.isActive()) {
			String nowPlayingText = audioService.getNowPlayingText();

			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, nowPlayingText);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				if (message.length() > 0) {
					message += " ";
				}

				message += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = describeTrack(playlist.getCurrentItem());
		}

		if (message.length() == 0) {
			String title = ActionBarHelper.getTitle(this, themeId);
			message = getString(R.string.listening_to, title);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}

	/**
	 * If the refresh menu item exists, it shows the progress action view now. Otherwise it records
	 * the request, and onCreateOptionsMenu shows the spinner once the item is available.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshInProgress = false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays. The built
	 * playlist only carries name, modes and detail activity, and is published as the manager's
	 * last playlist. The local variable hides the field, so the screen's playlist changes only
	 * when PLAYLIST_EXPANDED arrives. The expanded result is saved to the same JSON file because
	 * SAVE_AFTER_EXPANDING is set.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12515.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12515_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this).setName("Podcast12515/podcast_playlist_477679_495624_12515")
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.stream.alquran.Podcast12515_Episode").build();

		if (playlist != null) {
			Podcast12515_PlaylistManager.setLastPlaylist(playlist);

			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12515_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12515_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12515_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12515_track_types);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12515_playlist.json");
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * The manager reads the playlist set through setLastPlaylist, so that call must come before
	 * startService.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12515.PlaylistManager.action.SAVE", null, this,
				Podcast12515_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12515_playlist.json");
		Podcast12515_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds, without starting, the audio service with the START action and player type 2. The two
	 * flags ensure only one bind is outstanding.
	 */
	final void startAudioService() {
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the on-screen transport buttons and mode indicators. Play and pause only act with a
	 * bound service. Previous and next drive the service when it is playing this playlist.
	 * Otherwise they move only the local cursor and redraw the list, so the highlighted track
	 * changes without sound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, play starts index 0. Otherwise it resumes the playlist's
					// current index.
					int index = 0;

					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}

					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = getShuffleMode();
				String message;

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. The
				// current mode is read from preferences, not from the playlist, with OFF as the
				// default. A stored name that is not a RepeatMode constant makes valueOf throw
				// IllegalArgumentException.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));

				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Runs the context menu action chosen for a row. The group id selects the action, and the item
	 * id holds the raw list position that onCreateContextMenu stored, so listOffset is added here
	 * once. An item id of -1, or an unknown group, falls through to the default handling.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();

		if (index != -1) {
			index += listOffset;
			int groupId = item.getGroupId();

			switch (groupId) {
			// Groups 1 to 3 report the selection as handled even when their permission flag is
			// off, so nothing else processes them.
			case 1:
				if (ringtoneAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}

				handled = true;
				break;
			case 2:
				if (notificationAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}

				handled = true;
				break;
			case 3:
				if (alarmAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}

				handled = true;
				break;
			case 4: {
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							String message = describeTrack(track);

							if (message.length() == 0) {
								String title = ActionBarHelper.getTitle(this, themeId);
								message = getString(R.string.listening_to, title);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				handled = true;
				break;
			}
			// Stores the chosen track and shows dialog 3. Its onPrepareDialog starts the metadata
			// load for trackInfoItem, so the field must be set before showDialog.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						track.getSource().isLiveStream();
						trackInfoItem = track;
						showDialog(3);
					}
				}

				handled = true;
				break;
			// Group 11 (download and play) and group 12 (download only) differ only in the final
			// download argument and the AUTOPLAY extra. When the cache is not bound, a DOWNLOAD
			// intent is sent instead. Playback then starts in AudioCacheServiceReceiver once
			// DOWNLOADED arrives with AUTOPLAY true.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null && track.isRemote() && !track.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI", track.getUri());
							intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}

				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null && track.isRemote() && !track.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI", track.getUri());
							intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				handled = true;
				break;
			// Cancelling needs the bound cache service. There is no intent fallback for this
			// group.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						audioCacheService.cancelDownload(track.getUri());
					}
				}

				handled = true;
				break;
			// Group 14 (stream) and group 15 (play) both go through playTrack, so a cached resume
			// position applies to either.
			case 14:
				playTrack(index);
				handled = true;
				break;
			case 15:
				playTrack(index);
				handled = true;
				break;
			// Pause (group 16) and stop (group 17) act only when the service holds this playlist
			// and the chosen row is its current track. Otherwise they are consumed silently.
			case 16: {
				boolean isPlayable = false;

				if (audioService != null && playlist != null) {
					isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index)
							: false;
				}

				if (isPlayable) {
					audioService.refresh();
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
			case 17: {
				boolean isPlayable = false;

				if (audioService != null && playlist != null) {
					isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index)
							: false;
				}

				if (isPlayable) {
					audioService.refresh();
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
			// Rewind resets the remembered position to 0. If the track is the service's current
			// one, the service also seeks to 0 at once. If not, only the cache value is reset, so
			// the next playTrack sends SEEK_TO 0. The list is redrawn whenever either reset
			// happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist())
							? playlist.isCurrentIndex(index) : false;
					boolean rewound = false;

					if (isPlayable) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
						}

						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(index), 0);
						rewound = true;
					}

					if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				handled = true;
				break;
			}
			// Deletes the cached copy directly or through a DELETE intent. The DELETED broadcast
			// then shows a toast if the URI is in this playlist.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(track.getUri());
						} else {
							Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI", track.getUri());
							startService(intent);
						}
					}
				}

				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up layout, theme, action bar, context menu and background, then restores saved fields
	 * and chooses how the playlist is obtained. If the manager is already loading or expanding, no
	 * new request is sent, and only the spinner state is restored. An expandable playlist is
	 * loaded asynchronously. A fixed one is built from the resource arrays and shown straight
	 * away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, styleHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		boolean showing = false;

		backgroundImage = (ImageView) this.findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12515_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);

		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// The info dialog counts as open if it was showing, or if a track-info load was
			// pending (trackInfoItem restored).
			showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				showing = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaybackSync = false;

		if (!Podcast12515_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12515_track_types,
					R.array.Podcast12515_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed when the info dialog was open or loading. Otherwise one
				// day is passed.
				loadPlaylist(showingTrackInfo || showing ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				playlist = new PlaylistExpander(this).setName("Podcast12515/podcast_playlist_477679_495624_12515")
						.setTracks(this, R.array.Podcast12515_track_files, R.array.Podcast12515_track_titles,
								R.array.Podcast12515_track_descriptions, R.array.Podcast12515_track_types)
						.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12515_Episode")
						.build();
				refreshList(listView);
			}
		} else {
			// After recreation, the bundle has already restored these flags, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12515_track_types,
						R.array.Podcast12515_track_files);
			}

			if (Podcast12515_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, contentView);
		ThemeHelper.apply(this);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-track menu, using group ids that onContextItemSelected decodes and the raw
	 * row position as the item id. Without a bound cache service, only share and track info are
	 * offered. A remote track that is not cached gets download, cancel, stream, pause, stop and
	 * rewind entries based on cache state and the service. A local or cached track gets play,
	 * pause, stop, rewind and delete based on the playlist state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);

			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			String uri;

			if (audioCacheService != null) {
				if (track != null && track.isRemote() && !track.isLocal()
						&& !audioCacheService.isLoaded(track.getUri())) {
					if (downloadEnabled) {
						uri = track.getUri();
						boolean enableDownload = true;
						CacheState state;

						if (audioCacheService != null) {
							state = audioCacheService.loadItem(uri);

							// Download is hidden while the track is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while it is
							// streaming, leaving plain download.
							if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING
									|| state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
								enableDownload = false;
							}
						}

						if (enableDownload) {
							if (audioCacheService.loadItem(track.getUri()) != CacheState.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					uri = track.getUri();
					boolean enableCancelDownload = false;

					if (audioCacheService != null) {
						enableCancelDownload = audioCacheService.loadItem(uri) == CacheState.DOWNLOADING;
					}

					if (enableCancelDownload) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					uri = track.getUri();
					boolean enableStream = true;
					CacheState state;

					if (audioCacheService != null) {
						state = audioCacheService.loadItem(uri);

						// Streaming is offered only when the track is not already streaming,
						// downloading, downloaded or playing in the cache.
						if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING
								|| state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
							enableStream = false;
						}
					}

					if (enableStream) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}

					boolean isPlayable = false;

					if (audioService != null && playlist != null) {
						isPlayable = playlist.isSamePlaylist(audioService.getPlaylist())
								? playlist.isCurrentIndex(position) : false;
					}

					if (isPlayable && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}

					if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);

						int duration = audioService != null ? audioService.getPosition() : 0;

						if (duration > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// This is the same per-URI value that playTrack sends as SEEK_TO. A value
						// above 0 means there is a resume point, so rewind is offered even when
						// the track is not playing.
						int partialFileSize = audioCacheService.getInt(track.getUri());

						if (partialFileSize > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isPlayable = false;

					if (audioService != null && playlist != null) {
						isPlayable = playlist.isSamePlaylist(audioService.getPlaylist())
								? playlist.isCurrentIndex(position) : false;
					}

					PlaybackState playbackState = playlist.getState();

					// For example, the current track Playing on the service gets pause and stop
					// but no play, plus rewind if the position is above 0. Paused gets play and
					// stop. A non-current track gets only play, plus rewind when it has a stored
					// resume point.
					if (!isPlayable || playbackState != PlaybackState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}

					if (isPlayable) {
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != PlaybackState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}

						int duration = audioService != null ? audioService.getPosition() : 0;

						if (duration > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int partialFileSize = audioCacheService.getInt(track.getUri());

						if (partialFileSize > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}

					if (track != null && audioCacheService.isLoaded(track.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}

	/**
	 * Creates the managed dialogs by id: 0 is the about box, 3 is the indeterminate "getting track
	 * info" progress, and 2 is the track-info alert. Dialog 2 keeps its inflated view in
	 * trackInfoView so onPrepareDialog can refill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0: {
			dialog = AboutDialog.createAboutDialog(this);
			break;
		}
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener(this));
			break;
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogDismissListener2(this))
					.setOnCancelListener(new DialogCancelListener2(this)).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Removes the share item unless a share provider is enabled. It keeps the refresh item only
	 * when needRefreshAction is set, and applies any spinner that was requested before the item
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareProviderEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running metadata load and drops the service, item and background image references.
	 * Removing both drawables lets the image be released with the activity.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;

		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the chosen track index. The playlist is published through
	 * setLastPlaylist before launching, and CLEAR_TOP is added to the intent.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;

		if (index >= 0) {
			Intent intent = new Intent(this, Podcast12515_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12515_PlaylistManager.setLastPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this, intent));
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles options menu items. Unhandled items, and the shuffle and repeat items when there is
	 * no playlist, fall through to ActionBarHelper and then to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		}
		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is stored before expanding, so refreshList can put the list back
			// where it was when PLAYLIST_EXPANDED arrives.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		}
		case R.id.share: {
			Intent intent = buildShareIntent();
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}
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
		case R.id.goto_current_track: {
			// Go-to-current-track needs the service to be on this playlist and a current index
			// other than -1. onPrepareOptionsMenu hides the item under the same test.
			boolean onService = playlist != null && audioService != null ? playlist
					.isSamePlaylist(audioService.getPlaylist()) : false;
			int index = playlist != null ? playlist.getCurrentIndex() : -1;

			if (onService && index != -1) {
				Intent intent = new Intent(this, Podcast12515_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", index);
				Podcast12515_PlaylistManager.setLastPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			handled = true;
			break;
		}
		}

		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Storing the scroll position on every pause gives refreshList something to restore after
		// a load, an expansion or a restart.
		savePosition();

		retainingConfig = false;
	}

	/**
	 * Fills or starts dialogs just before they show. For id 2, it sets the title, with a fallback
	 * when empty, and shows or hides each artist, album, year, shoutcast and description row
	 * together with its heading and line. For id 3, it starts a metadata load suited to the track:
	 * shoutcast metadata for live streams, an asset file descriptor for bundled assets, or the URI
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posting defers the scroll until after the scroll view has laid out
							// the new text.
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					ShoutcastMetadataCallback callback = new ShoutcastMetadataCallback(this, item);
					ProgressTask loadTask = new ProgressTask(callback);
					currentLoadTask = loadTask;
					loadTask.execute(item.getUri());
				} else {
					trackInfoItem = item;
					StreamInfoCallback callback = new StreamInfoCallback(this, item);

					if (item.isAsset()) {
						MetadataLoadTask loadTask = new MetadataLoadTask(callback);
						currentLoadTask = loadTask;

						try {
							String filename = item.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							// Asset path is the playlist folder plus "/" plus the URI. For
							// example, folder "audio" and "a.mp3" give "audio/a.mp3". With a null
							// or empty folder, the URI is used as is.
							filename = audioFolder == null || "".equals(audioFolder) ? filename : audioFolder + "/"
									+ filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							loadTask.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and
							// StreamInfoRunnable is posted through the handler for this item.
							e.printStackTrace();
							currentLoadTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new StreamInfoRunnable(this, item));
							}
						}
					} else {
						MetadataLoader loadTask = new MetadataLoader(callback);
						currentLoadTask = loadTask;
						loadTask.execute(item.getUri());
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoFailureRunnable(this));
			}
		}
	}

	/**
	 * Shows go-to-current-track only when it would work: the service is on this playlist and there
	 * is a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean onService = playlist != null && audioService != null ? playlist
					.isSamePlaylist(audioService.getPlaylist()) : false;
			int index = playlist != null ? playlist.getCurrentIndex() : -1;
			item.setVisible(onService && index != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here. The manager's stored status picks the
		// action: EXPANDED re-expands, SAVED reloads with a one-day max age, and any other status
		// does nothing.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast12515_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The state is held until onResume, which applies it to the list.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change. onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores list state, track-info dialog state, spinner flags and status text under the keys
	 * onCreate and onRestoreInstanceState read back. The dialog's scroll offset is captured only
	 * while it is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View dialogView = trackInfoView.findViewById(R.id.scrollview);

			if (dialogView != null) {
				trackInfoScrollY = dialogView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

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
	 * Reads the play mode, binds the audio and cache services, and registers four receivers for
	 * cache, player, ringtone and playlist-manager broadcasts. Each registration is skipped when
	 * its receiver field is already set, and onStop clears the fields, so a receiver is never
	 * registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getPlayMode(this);
		startAudioService();

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * If the playlist is expandable and the manager is not already saving or expanding, it is
	 * saved. The method then cancels the cache task and unbinds both services. The adapter loses
	 * its cache status source before the cache is unbound. Every receiver is unregistered and its
	 * field nulled so onStart can register it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast12515_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

		if (adapter != null) {
			adapter.setStatusSource((CacheManager) null);
		}

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Player broadcasts are ignored unless the service is playing this screen's playlist. A state
	 * change redraws the list. A position change moves the seek bar and updates the elapsed-time
	 * label when a seek bar exists. An error message replaces the track title text.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast12515 activity;

		public AudioServiceReceiver(Podcast12515 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingThisPlaylist = activity.isPlayingThisPlaylist();

			if (isPlayingThisPlaylist) {
				if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.stream.alquran.extra.STATE");
					int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);

						// The time label is looked up lazily and then kept in the activity field
						// for later position updates.
						if (activity.timeCurrentView == null) {
							activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
						}

						if (activity.timeCurrentView != null) {
							activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
						}
					}
				} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

					if (message != null) {
						activity.setTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. Status changes redraw the list. A finished or already-cached
	 * download can start playback. A deletion shows a toast when the URI belongs to this playlist.
	 * Loading of this podcast's cache file starts a CacheRefreshTask2. Error text is shown as a
	 * toast.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast12515 activity;

		public AudioCacheServiceReceiver(Podcast12515 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

				if (filename != null && filename.length() > 0) {
					int index = -1;
					boolean autoplay = false;

					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(filename);
					}

					// AUTOPLAY is read only when the URI is found in this playlist. For example, a
					// finished download for a URI that is not in this playlist never starts
					// playback here.
					if (index != -1) {
						autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
					}

					if (autoplay) {
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setActive(true);
						}

						Intent startServiceIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, activity,
								AudioService.class);
						startServiceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
						startServiceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						activity.startService(startServiceIntent);
						// Binds to the service if the screen is not already bound or binding, so
						// later player broadcasts and menus see it.
						activity.startAudioService();
					}
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

				if (filename != null && filename.length() > 0) {
					int index = -1;

					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(filename);
					}

					if (index != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
				String data = intent.getStringExtra("com.stream.alquran.extra.FILENAME");

				if (data != null && data.equals("Podcast12515_cache.dat")) {
					activity.cacheLoadTask = new CacheRefreshTask2(activity);

					if (activity.cacheLoadTask != null) {
						activity.cacheLoadTask.execute();
					}

					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

				if (errorText != null && errorText.length() > 0) {
					Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast12515 activity;

		public SetRingtoneReceiver(Podcast12515 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's last playlist,
	 * reset repeat to OFF, apply the shuffle mode, sync with the service and redraw. NOT_LOADED
	 * falls back to expansion. An ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast12515 activity;

		public PlaylistManagerReceiver(Podcast12515 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares against the previous
				// playlist. For example, a service with no playlist gives true, a service on
				// another playlist gives false, and no service gives false.
				boolean sync = activity.audioService != null ? activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) : false;
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist playlist = Podcast12515_PlaylistManager.getLastPlaylist();

				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					// A loaded playlist is saved straight away. The expanded branch skips this
					// because the expand request already asked the manager to save.
					activity.savePlaylist();

					if (sync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					// Rebuilds the options menu so go-to-current-track is checked again against
					// the new playlist.
					activity.invalidateOptionsMenu();
				}
			} else if ("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				activity.expandPlaylist();
			} else if ("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sync = activity.audioService != null ? activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) : false;
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist playlist = Podcast12515_PlaylistManager.getLastPlaylist();

				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());

					if (sync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					activity.invalidateOptionsMenu();
				}

				// The spinner is stopped after an expansion even when the manager had no playlist
				// to return.
				activity.hideRefreshing();
			} else if ("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.stream.alquran.Podcast12515.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

}
