/*
 * Shows one podcast's episode list and lets the user play, stream, download, delete, share and
 * inspect tracks through row clicks, a per-row context menu, the options menu and on-screen
 * buttons. Playback and caching run in two bound services, AudioService and AudioCacheService,
 * which are bound in onStart and unbound in onStop. Commands reach them either as direct calls on
 * the bound instance or as intents sent with startService when the instance is missing. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Podcast12523_PlaylistManager, whose results come back as broadcasts. Four receivers
 * registered in onStart keep the list, seek bar and status text in step with the services.
 * Instance state carries the track-info dialog and the refresh spinner across recreation.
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

public class Podcast12523 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and switched on in both onCreateDialog and onPrepareDialog;
	 * each id must stay distinct or the wrong dialog is built.
	 */
	private static final int DIALOG_ABOUT_ID = 0;
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Context menu group ids. Each entry added in onCreateContextMenu uses one of these as its
	 * group and the list row position as its item id, so onContextItemSelected picks the action
	 * from the group and the row from the item id.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Keys for onSaveInstanceState, read back in onCreate or onRestoreInstanceState; renaming one
	 * silently drops that piece of state for bundles saved under the old key.
	 */
	private static final String BUNDLE_LIST_STATE = "listState";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_RETRIEVING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_TRACK_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS = "StatusText";
	private static final String BUNDLE_PROGRESS = "StartProgressWhenActionReady";
	private static final String BUNDLE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";

	private TextView trackTitleView;
	/**
	 * Last status message put in the track title view; it is saved with the instance state so
	 * onCreate can show it again after recreation.
	 */
	private String statusText;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private ImageView backgroundImage;

	private View trackInfoView;

	/**
	 * Track whose metadata is being fetched for the info dialog. A non-null value in a saved
	 * bundle tells onCreate that a retrieval was under way, which makes it load the saved playlist
	 * with a max age of 0.
	 */
	AudioItem trackInfoItem;

	/**
	 * Metadata shown by the track-info dialog; onPrepareDialog hides the heading, line and text of
	 * each section whose value is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState only while
	 * the dialog is showing and read back in onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * True while the info dialog should be filled; onPrepareDialog writes the metadata into the
	 * view only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Static, so it gates the download entries of the context menu for every instance at once.
	 */
	static boolean showDownloadActions = true;

	/**
	 * Whether the playlist comes from the playlist manager instead of straight from resources; it
	 * decides whether onRestart reloads or expands and whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu sees it and shows the spinner then.
	 */
	private boolean refreshInProgress;

	/**
	 * Keeps the refresh item in the options menu; set only when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;

	/**
	 * List scroll state taken from the bundle in onRestoreInstanceState and applied once in
	 * onResume, after which it is cleared so later resumes do not jump back.
	 */
	private Parcelable savedListState;

	Playlist playlist;

	AudioService audioService;

	private ServiceConnection audioServiceConnection = new PlaylistServiceConnection3(this);

	/**
	 * Together with cacheServiceBinding it keeps onStart from calling bindService again while a
	 * bind is pending or done; onStop resets both after unbinding.
	 */
	boolean cacheServiceBound;

	private boolean cacheServiceBinding;

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection5(this);

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Updated by POSITION_CHANGED broadcasts; onStop sets it to null, and the receiver skips
	 * position updates while it is null.
	 */
	SeekBar seekBar;

	TextView currentTimeView;

	private PlayMode repeatSource = PlayMode.STREAM;

	private Toast statusToast = null;

	/**
	 * serviceBound and serviceBinding play the same role for the audio service as the cache flags
	 * do for the cache service; startAudioService checks both before binding.
	 */
	boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Flags consulted when a context menu action is chosen; ringtone, notification and alarm start
	 * off and share starts on.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring it to a share
	 * action provider.
	 */
	private boolean shareProviderEnabled = false;

	CacheManager playlistListener;

	boolean ignoreSwitch = false;

	/**
	 * Main-thread handler used to post the track-info error runnables from onPrepareDialog.
	 */
	private final Handler uiHandler = new Handler();

	private RepeatingTask playlistObserver = new RepeatingTask(
			new BlinkRunnable2(this));

	/**
	 * Added to list positions to get playlist indexes in the click and context menu handlers; for
	 * example, with an offset of 0, row 3 maps to track 3.
	 */
	private int listOffset;

	/**
	 * When set, updateListAdapter may start track 0 once the audio service is bound; onCreate
	 * clears it, and updateListAdapter clears it only after it has seen the service.
	 */
	boolean pendingPlaylistSync;

	/**
	 * -1 means not yet set. onCreate fills it once from ActionBarHelper.getThemeId and then passes
	 * it to the action bar helpers and to ActionBarHelper.getTitle.
	 */
	private int lastRotation = -1;

	/**
	 * Rotation of the default display, read at the end of onCreate; -1 remains when no display is
	 * returned.
	 */
	private int displayRotation = -1;

	Runnable refreshRunnable = new ProgressRunnable(this);

	AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Running track-info loader, kept so onDestroy can cancel it and cleared when opening an asset
	 * fails.
	 */
	Loadable fileLoadTask;

	/**
	 * Cache sync task started when the cache file is reported loaded; onStop cancels it.
	 */
	CacheSyncTask cacheLoadTask;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Activity hooks run before the default handling, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/* Called when a user clicks on one of the button controls. */
	@Override
	public void onClick(View src) {
		if (src != null) {
			int viewId = src.getId();
			// Play hands this playlist to the service and asks it to start at the playlist's
			// current index, or at 0 when there is no playlist. Nothing happens while the service
			// is not bound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// If the service already holds this playlist, the service moves to the previous
				// track. Otherwise only the local cursor moves and the list redraws to show the
				// new selection. With no playlist at all an error toast is shown.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					CharSequence errorText = getText(R.string.error_no_playlist);
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Same split as for previous: the service advances when it holds this playlist,
				// otherwise the local cursor moves with AdvanceMode.MANUAL and the list is
				// redrawn.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					CharSequence errorText = getText(R.string.error_no_playlist);
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = this.getShuffleMode();
				ShuffleMode newMode;
				String toastMsg;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					toastMsg = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					toastMsg = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. The current mode is
				// read from the same preferences that setRepeatMode writes, with OFF when unset;
				// valueOf throws IllegalArgumentException if the stored string is not an enum
				// name.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.stream.alquran.SoundBoardActivity", 0).getString(
						"REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Runs the action chosen from a row's context menu. The group id names the action and the item
	 * id is the row position from onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retVal;
		int menuId = item.getItemId();
		// An item id of -1 did not come from onCreateContextMenu, which always uses a row
		// position, so it goes to the superclass.
		if (menuId != -1) {
			// For example, item id 4 with an offset of 0 addresses track 4 of the playlist.
			int index = menuId + listOffset;
			AudioItem audioItem;
			switch (item.getGroupId()) {
			case CONTEXT_MENU_SET_AS_RINGTONE:
				// The ringtone, notification and alarm actions run only when their flag is set;
				// all three flags start false.
				if (ringtoneAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_SET_AS_NOTIFICATION:
				if (notificationAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_SET_AS_ALARM:
				if (alarmAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningTo = getListeningToText(audioItem);
							// An empty text falls back to a listening-to line built from the
							// action bar title.
							if (listeningTo.length() == 0) {
								listeningTo = getString(
										R.string.listening_to,
										ActionBarHelper.getTitle(this,
														lastRotation));
							}
							shareIntent = new Intent(
									"android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						trackInfoItem = audioItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
			// Download-and-play applies only to remote items that are not live streams. A bound
			// cache service is called directly; otherwise the same request goes out as a DOWNLOAD
			// intent with AUTOPLAY true. The cache receiver reads that flag to start playback when
			// the file arrives.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// Plain download follows the same path as download-and-play, with the autoplay flag
			// false.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case CONTEXT_MENU_STREAM:
				playTrack(index);
				break;
			case CONTEXT_MENU_PLAY:
				playTrack(index);
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause, stop and rewind act on the service only when the row is the current track
				// of the playlist the service is holding.
				if (audioService != null && playlist != null) {
					boolean isSelectedAlbum = playlist
							.isSamePlaylist(audioService.getPlaylist());
					boolean isSelectedTrack = isSelectedAlbum
							&& playlist.isCurrentIndex(index);
					if (isSelectedTrack) {
						audioService.refresh();
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean isSelectedAlbum = playlist
							.isSamePlaylist(audioService.getPlaylist());
					boolean isSelectedTrack = isSelectedAlbum
							&& playlist.isCurrentIndex(index);
					if (isSelectedTrack) {
						audioService.refresh();
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_REWIND:
				if (audioService != null && playlist != null) {
					boolean isSelectedAlbum = playlist
							.isSamePlaylist(audioService.getPlaylist());
					boolean isSelectedTrack = isSelectedAlbum
							&& playlist.isCurrentIndex(index);
					boolean listViewUpdateNeeded = false;
					// For the playing track, rewind seeks the service to 0 and clears the stored
					// resume point for its URI, so a later playTrack starts from 0. For other rows
					// only the stored point is reset, and only while the cache service is bound.
					// The list redraws in either case so the row's state updates.
					if (isSelectedTrack) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService
									.putInt(playlist.getUri(index), 0);
						}
						listViewUpdateNeeded = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(
								playlist.getUri(index), 0);
						listViewUpdateNeeded = true;
					}
					if (listViewUpdateNeeded) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				// Delete calls the bound cache service, or sends a DELETE intent when it is not
				// bound; the DELETED broadcast then triggers a toast in the cache receiver.
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result instead of true.
				return super.onContextItemSelected(item);
			}
			retVal = true;
		} else {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply the list, background, frosting, track title and content layout
		// views looked up below.
		setContentView(R.layout.audio_list);
		// The -1 sentinel keeps the value obtained on the first creation instead of looking it up
		// again.
		if (lastRotation == -1) {
			lastRotation = ActionBarHelper.getThemeId((Context) this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(
							actionBar,
							false,
							homeAsUpHelper
									.shouldUseHomeAsUp(this,
											"list"));
			ActionBarHelper.applyTheme(
					this, actionBar, lastRotation);
		}

		ListView listView = getListView();
		// Long-pressing a row calls onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader
					.loadImage(backgroundImage,
							getResources(),
							R.drawable.podcast12523_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		boolean retrievingTrackInfo = false;

		// Restores the track-info dialog state, status text and refresh flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					BUNDLE_SHOWING_TRACK_INFO, false);
			trackInfoItem = savedInstanceState
					.getParcelable(BUNDLE_RETRIEVING_TRACK_INFO);
			if (trackInfoItem != null) {
				retrievingTrackInfo = true;
			}
			trackTitle = savedInstanceState
					.getString(BUNDLE_TRACK_TITLE);
			trackAlbum = savedInstanceState
					.getString(BUNDLE_TRACK_ALBUM);
			trackArtist = savedInstanceState
					.getString(BUNDLE_TRACK_ARTIST);
			trackYear = savedInstanceState
					.getString(BUNDLE_TRACK_YEAR);
			trackShoutcast = savedInstanceState
					.getString(BUNDLE_TRACK_SHOUTCAST);
			trackDescription = savedInstanceState
					.getString(BUNDLE_TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(BUNDLE_STATUS);
			if (statusText != null) {
				this.setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(
					BUNDLE_PROGRESS, false);
			needRefreshAction = savedInstanceState.getBoolean(
					BUNDLE_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(
					BUNDLE_IS_EXPANDABLE,
					false);
		}

		pendingPlaylistSync = false;
		// If the playlist manager is already loading or expanding, its result will arrive by
		// broadcast, so no new load is started here.
		if (!Podcast12523_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast12523_track_types,
					R.array.Podcast12523_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used as the maximum age of a
				// saved playlist. While the info dialog is being restored, 0 is passed instead.
				long maxSaveAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || retrievingTrackInfo) {
					maxSaveAge = 0;
				}
				loadPlaylist(maxSaveAge);
			} else {
				// A non-expandable playlist is built from the four resource arrays and shown at
				// once, without the manager.
				playlist = new PlaylistExpander(
						this)
						.setName(
								"Podcast12523/podcast_playlist_477679_495624_12523")
						.setTracks(this,
								R.array.Podcast12523_track_files,
								R.array.Podcast12523_track_titles,
								R.array.Podcast12523_track_descriptions,
								R.array.Podcast12523_track_types)
						.setExpandMode(ExpandMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.stream.alquran.Podcast12523_Episode")
						.build();
				updateListAdapter(listView);
			}
		} else {
			// While the manager is busy, only a fresh start recomputes expandability; a recreated
			// activity keeps the values from its bundle. The spinner shows if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast12523_track_types,
						R.array.Podcast12523_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast12523_PlaylistManager
					.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks
				.onCreate(this,
						(LinearLayout) findViewById(R.id.contentLayout));

		ThemeHelper.apply(this);

		// Display rotation is read last, after the hooks and theme have been applied.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-row menu. Every entry uses the row position as its item id so
	 * onContextItemSelected can find the track again.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		// The playlist index is the row plus listOffset, and rows outside the playlist get no menu
		// entries at all.
		int selected = listOffset + index;
		if (playlist != null
				&& playlist.isValidIndex(selected)) {
			AudioItem item = playlist.getItem(selected);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Every entry other than share and track info needs the bound cache service, because
			// the choices depend on each URI's cache state.
			if (audioCacheService != null) {
				// Remote items that are neither local nor cached get download and stream entries.
				// Everything else gets the play, pause, stop, rewind and delete controls further
				// down.
				if (item != null && item.isRemote() && !item.isLocal()
						&& !audioCacheService.isLoaded(item.getUri())) {
					if (showDownloadActions) {
						CacheState curCacheState = audioCacheService
								.loadItem(item.getUri());
						// Download is offered unless the URI is queued, downloading, downloaded or
						// playing. Download-and-play is also left out while the URI is streaming.
						boolean canDownload = curCacheState != CacheState.QUEUED
								&& curCacheState != CacheState.DOWNLOADING
								&& curCacheState != CacheState.DOWNLOADED
								&& curCacheState != CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService
									.loadItem(item.getUri()) != CacheState.STREAMING) {
								menu.add(
										CONTEXT_MENU_DOWNLOAD_AND_PLAY,
										info.position,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, info.position,
									0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.loadItem(item.getUri()) == CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
								info.position,
								0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheState streamState = audioCacheService
							.loadItem(item.getUri());
					// Stream is offered unless the URI is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamState != CacheState.STREAMING
							&& streamState != CacheState.DOWNLOADING
							&& streamState != CacheState.DOWNLOADED
							&& streamState != CacheState.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_STREAM, info.position,
								0, R.string.audio_context_menu_stream);
					}
					boolean isSelectedAlbum = (audioService != null && playlist
							.isSamePlaylist(audioService
									.getPlaylist()));
					boolean isSelectedTrack = (isSelectedAlbum && playlist
							.isCurrentIndex(selected));
					if (isSelectedTrack && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, info.position,
								0,
								R.string.audio_context_menu_pause);
					}
					// For the current track, stop shows while playing or paused, and rewind only
					// when the position is past 0. For other rows, rewind shows when a resume
					// point above 0 is stored.
					if (isSelectedTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, info.position,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.getUri()) > 0) {
						menu.add(CONTEXT_MENU_REWIND, info.position,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isSelectedAlbum = (audioService != null && playlist
							.isSamePlaylist(audioService
									.getPlaylist()));
					boolean isSelectedTrack = (isSelectedAlbum && playlist
							.isCurrentIndex(selected));
					// Play is hidden only when this row is the current track and the playlist
					// reports Playing. Pause also covers Preparing, and stop shows for any state
					// except Stopped.
					PlaybackState curState = playlist.getState();
					if (!isSelectedTrack || curState != PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (isSelectedTrack) {
						if (curState == PlaybackState.Playing
								|| curState == PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, info.position,
									0,
									R.string.audio_context_menu_pause);
						}
						if (curState != PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, info.position,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.getUri()) > 0) {
						menu.add(CONTEXT_MENU_REWIND, info.position,
								0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache service reports the file as cached.
					if (item != null
							&& audioCacheService.isLoaded(item
									.getUri())) {
						menu.add(CONTEXT_MENU_DELETE, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
			menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}

	/**
	 * Builds each dialog once; onPrepareDialog refreshes the contents before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog loadingDialog;
		switch (id) {
		case DIALOG_ABOUT_ID:
			dialog = AboutDialog.createAboutDialog(this);
			break;
		case DIALOG_GETTING_TRACK_INFO_ID:
			// An indeterminate progress dialog is shown while onPrepareDialog's loader fetches
			// metadata.
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(this.getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setOnCancelListener(new TaskCancelListener2(
					this));
			dialog = loadingDialog;
			break;
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = li.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder trackInfoDlgBldr = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogOkListener(this))
					.setOnCancelListener(new DialogCancelListener3(
							this));
			dialog = trackInfoDlgBldr.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is either given a provider with a fresh share intent or removed. The refresh
	 * item is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider
							.setShareHistoryFileName("share_history.xml");
					shareProvider
							.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonItems(inflater, menu, true);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed, seen as refreshInProgress, is shown now
			// that refreshMenuItem is available.
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		// Cancelling the loader stops its callback from reaching a destroyed activity; the track
		// and service references are dropped as well.
		if (fileLoadTask != null) {
			fileLoadTask.cancel(true);
			fileLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Clearing both drawables means the view no longer references the loaded background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the episode screen for the row. The playlist is placed in the manager's static
		// slot first, and CLEAR_TOP brings back an existing episode screen instead of stacking
		// another.
		int ind = listOffset + position;
		if (ind >= 0) {
			Intent episodeIntent = new Intent(this,
					Podcast12523_Episode.class);
			episodeIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX",
					ind);
			Podcast12523_PlaylistManager
					.setCurrentPlaylist(playlist);
			ActivityStarter starter = new ActivityStarter(this, episodeIntent);
			ActivityHooks.launch(this, starter);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled here fall through to ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so updateListAdapter can restore it
			// when the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			ShuffleMode newMode;
			newMode = (item.getItemId() == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE
					: ShuffleMode.SEQUENTIAL);
			break;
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
			// This item counts as handled even when it only shows the no-current-track toast.
			handled = true;
			if (playlist != null && audioService != null) {
				// Opens the current track only when the service holds this playlist and the
				// playlist has a current index other than -1.
				boolean isSelectedAlbum = playlist
						.isSamePlaylist(audioService
								.getPlaylist());
				int i = playlist.getCurrentIndex();
				if (isSelectedAlbum && i != -1) {
					Intent trackIntent = new Intent(this,
							Podcast12523_Episode.class);
					trackIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					trackIntent.putExtra(
							"TRACK_INDEX", i);
					Podcast12523_PlaylistManager
							.setCurrentPlaylist(playlist);
					startActivity(trackIntent);
				} else {
					CharSequence errorText = getText(R.string.no_current_track);
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
			} else {
				CharSequence errorText = getText(R.string.no_current_track);
				Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item)
					|| super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();

		// The list scroll and the player state are written on every pause, so they survive even if
		// the activity is killed afterwards.
		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Fills the info dialog from the saved metadata fields, or starts the metadata loader for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			// Each metadata section shows its heading, separator line and text only when the value
			// is non-empty; otherwise all three are hidden. An empty title shows the no-title
			// string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) (trackInfoView
						.findViewById(R.id.title_text));
				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						titleText
								.setText(getString(R.string.track_has_no_title));
					}
				}
				View obj;
				TextView text;

				obj = (View) trackInfoView
						.findViewById(R.id.artist_heading);
				View line = (View) trackInfoView
						.findViewById(R.id.artist_line);
				text = (TextView) (trackInfoView
						.findViewById(R.id.artist_text));
				if (trackArtist != null && trackArtist.length() > 0) {
					if (obj != null) {
						obj.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (obj != null) {
						obj.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				obj = (View) trackInfoView
						.findViewById(R.id.album_heading);
				line = (View) trackInfoView
						.findViewById(R.id.album_line);
				text = (TextView) (trackInfoView
						.findViewById(R.id.album_text));
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (obj != null) {
						obj.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (obj != null) {
						obj.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				obj = (View) trackInfoView
						.findViewById(R.id.year_heading);
				line = (View) trackInfoView
						.findViewById(R.id.year_line);
				text = (TextView) (trackInfoView
						.findViewById(R.id.year_text));
				if (trackYear != null && trackYear.length() > 0) {
					if (obj != null) {
						obj.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (obj != null) {
						obj.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				obj = (View) trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = (View) trackInfoView
						.findViewById(R.id.shoutcast_line);
				text = (TextView) (trackInfoView
						.findViewById(R.id.shoutcast_text));
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (obj != null) {
						obj.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (obj != null) {
						obj.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				obj = (View) trackInfoView
						.findViewById(R.id.description_heading);
				line = (View) trackInfoView
						.findViewById(R.id.description_line);
				text = (TextView) (trackInfoView
						.findViewById(R.id.description_text));
				if (trackDescription != null && trackDescription.length() > 0) {
					if (obj != null) {
						obj.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						// The runnable is posted so it runs after the dialog's views have been
						// laid out.
						ScrollView sv = (ScrollView) (trackInfoView
								.findViewById(R.id.scrollview));
						if (sv != null) {
							sv.post(new ScrollToBottomRunnable2(this, sv));
						}
					}
				} else {
					if (obj != null) {
						obj.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO_ID:
			// The loader is chosen by source. Live streams use ProgressTask on the URI, assets use
			// MetadataLoadTask on an asset file descriptor, and anything else uses MetadataLoader
			// on the URI. Each is stored in fileLoadTask so it can be cancelled.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					TrackMetadataCallback callback = new TrackMetadataCallback(
							this, item);
					ProgressTask task = new ProgressTask(callback);
					fileLoadTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					if (item.isAsset()) {
						TrackInfoCallback4 callback = new TrackInfoCallback4(
								this, item);
						MetadataLoadTask task = new MetadataLoadTask(callback);
						fileLoadTask = task;
						try {
							// Asset names are prefixed with the playlist folder when one is set;
							// for example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String relativeName = item.getUri();
							String albumFolder = playlist != null ? playlist.getFolder() : null;
							if (albumFolder != null
									&& !"".equals(albumFolder)) {
								relativeName = albumFolder + "/" + relativeName;
							}
							task.execute(getAssets().openFd(relativeName));
						} catch (IOException e) {
							e.printStackTrace();
							fileLoadTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoRunnable2(this, item));
							}
						}
					} else {
						TrackInfoCallback4 callback = new TrackInfoCallback4(
								this, item);
						MetadataLoader loadTrack = new MetadataLoader(callback);
						fileLoadTask = loadTrack;
						loadTrack.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, an error runnable is posted instead of starting a loader.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable4(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem trackItem = menu.findItem(R.id.goto_current_track);
		if (trackItem != null) {
			// The go-to-current-track item is visible only while the service holds this playlist
			// and it has a current index.
			if (playlist != null && audioService != null) {
				boolean isSelectedAlbum = playlist
						.isSamePlaylist(audioService
								.getPlaylist());
				int i = playlist.getCurrentIndex();
				trackItem.setVisible(isSelectedAlbum && i != -1);
			} else {
				trackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. EXPANDED status triggers a fresh
		// expansion, SAVED reloads the saved copy with a one-day age limit, and any other status
		// leaves the list alone.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus playlistStatus = Podcast12523_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.savedListState = savedInstanceState
				.getParcelable(BUNDLE_LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// State captured by onRestoreInstanceState is applied here, after the list has been set
		// up, and then dropped.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change; onPause clears the
		// mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also kept in the field, so a later onResume in this instance reapplies
		// it.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable(BUNDLE_LIST_STATE, savedListState);
		if (trackInfoItem != null) {
			outState.putParcelable(BUNDLE_RETRIEVING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog shows and its scroll view
		// exists; otherwise the key is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_TITLE, trackTitle);
		outState.putString(BUNDLE_TRACK_ALBUM, trackAlbum);
		outState.putString(BUNDLE_TRACK_ARTIST, trackArtist);
		outState.putString(BUNDLE_TRACK_YEAR, trackYear);
		outState.putString(BUNDLE_TRACK_SHOUTCAST, trackShoutcast);
		outState.putString(BUNDLE_TRACK_DESCRIPTION, trackDescription);
		outState.putBoolean(BUNDLE_PROGRESS, refreshInProgress);
		outState.putBoolean(BUNDLE_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, lastRotation);
		// The play mode preference is reread each time the activity becomes visible.
		repeatSource = PodcastPreferences
				.getPlayMode(this);
		startAudioService();
		// Binding with BIND_AUTO_CREATE creates the cache service if needed. The binding flag
		// stops repeated onStart calls from binding again before the connection reports back.
		if (!cacheServiceBound) {
			if (!cacheServiceBinding) {
				cacheServiceBinding = true;
				Class<?> cls = AudioCacheService.class;
				Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null,
						this, cls);
				bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field to null, so every start and stop pair registers it exactly once.
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceIntentFilter = new IntentFilter(
					"com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceIntentFilter
					.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceIntentFilter
					.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceIntentFilter
					.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			audioCacheServiceIntentFilter
					.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			audioCacheServiceIntentFilter
					.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			audioCacheServiceIntentFilter
					.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver(
					this);
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver,
						audioCacheServiceIntentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter(
					"com.stream.alquran.broadcast.STATE_CHANGED");
			audioServiceIntentFilter
					.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter
					.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter
					.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.stream.alquran.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(
					this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneServiceIntentFilter = new IntentFilter(
					"com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			setRingtoneServiceIntentFilter
					.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver,
						setRingtoneServiceIntentFilter);
			}
		}
		// Playlist manager results are delivered as broadcasts to this receiver: loaded, not
		// loaded, saved, expanded and error.
		if (playlistManagerReceiver == null) {
			IntentFilter setPlaylistManagerIntentFilter = new IntentFilter(
					"com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_LOADED");
			setPlaylistManagerIntentFilter
					.addAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			setPlaylistManagerIntentFilter
					.addAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_SAVED");
			setPlaylistManagerIntentFilter
					.addAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			setPlaylistManagerIntentFilter
					.addAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.ERROR");
			setPlaylistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
						setPlaylistManagerIntentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		boolean alreadyExpandingOrSaving;
		// An expandable playlist is saved on every stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			alreadyExpandingOrSaving = Podcast12523_PlaylistManager
					.isSavingOrExpanding(this);
			if (!alreadyExpandingOrSaving) {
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
			serviceBinding = false;
		}
		// The adapter is detached from the cache status source before the cache service is
		// unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource((CacheManager) null);
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so they are looked up again after the next start; a null seek bar also
		// stops position updates.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Builds the share text for one track: its title, then artist, album and formatted year in
	 * parentheses when present, then the URI. For example, title "Talk", artist "Host" and album
	 * "Series" give "Talk (Host, Series) " followed by the URI, wrapped in the listening_to
	 * string. With no title, only the URI is used.
	 */
	private String getListeningToText(AudioItem curAudio) {
		String listeningTo = "";
		boolean hasArtist, hasAlbum, hasYear;
		if (curAudio != null) {
			String curTitle = curAudio.getTitle();
			if (curTitle != null && curTitle.length() > 0) {
				String curArtist = curAudio.getArtist();
				String curAlbum = curAudio.getAlbum();
				String curYear = curAudio.getYear();
				hasArtist = (curArtist != null && curArtist.length() > 0);
				hasAlbum = (curAlbum != null && curAlbum.length() > 0);
				hasYear = (curYear != null && curYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					curTitle += " (";
					if (hasArtist) {
						curTitle += curArtist;
						if (hasAlbum) {
							curTitle += ", " + curAlbum;
						}
						if (hasYear) {
							// The year string goes through DateParser and is shown as an
							// abbreviated date.
							curTitle += ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser
													.parse(curYear)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						curTitle += curAlbum;
						if (hasYear) {
							curTitle += ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser
													.parse(curYear)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						curTitle += DateUtils.formatDateTime(
								this,
								DateParser
										.parse(curYear)
										.getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					curTitle += ")";
				}
				if (curTitle.length() > 0) {
					curTitle += " ";
				}
				curTitle += curAudio.getUri();
				listeningTo = curTitle;
			} else {
				curTitle = curAudio.getUri();
				if (curTitle != null && curTitle.length() > 0) {
					curTitle = curAudio.getUri();
					listeningTo = curTitle;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. It
	 * needs mounted external storage, a valid index and a track that is not a live stream; each
	 * failure shows its own toast.
	 */
	private void setAsRingtone(int trackId, int type) {
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = null;
				boolean isValidTrack = playlist.isValidIndex(trackId);
				if (isValidTrack) {
					trackItem = playlist.getItem(trackId);
				}
				if (trackItem != null) {
					if (trackItem.getSource().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean setRingtoneAllowed = true;
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (manager != null) {
							// A device reporting PHONE_TYPE_NONE cannot take a ringtone, but
							// notification and alarm sounds are still allowed.
							if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								setRingtoneAllowed = false;
							}
						}
						if (!setRingtoneAllowed
								&& type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.stream.alquran.SetRingtoneService.AUDIO_ITEM",
									trackItem);
							intent.putExtra(
									"com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.stream.alquran.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					CharSequence errorText = getText(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
			} else {
				CharSequence errorText = getText(R.string.error_no_playlist);
				Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneTypeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Starts an expansion in the playlist manager. A new playlist with only a name and modes is
	 * placed in the manager's slot, and the resource ids, the save file name and the
	 * save-after-expanding flag go in the intent. The EXPANDED broadcast later brings the result
	 * back. If the builder returns null, a toast is shown and the current list is redrawn.
	 */
	final void expandPlaylist() {
		Class<?> cls = Podcast12523_PlaylistManager.class;
		Intent intent = new Intent(
				"com.stream.alquran.Podcast12523.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), cls);
		Playlist newPlaylist = new PlaylistExpander(
				this)
				.setName("Podcast12523/podcast_playlist_477679_495624_12523")
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(this.getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.stream.alquran.Podcast12523_Episode")
				.build();
		if (newPlaylist != null) {
			Podcast12523_PlaylistManager
					.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12523_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast12523_track_titles);
			intent.putExtra(
					"com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12523_track_descriptions);
			intent.putExtra(
					"com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12523_track_types);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
					"Podcast12523_playlist.json");
			intent.putExtra(
					"com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Supplies the shuffle mode given to new playlists, to manager results and to the shuffle
	 * toggle; as written it yields SEQUENTIAL.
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
	 * Applies a repeat mode to the service and the local playlist, then stores its name under
	 * REPEAT_MODE, where the repeat button reads it. A non-empty message is shown in one reused
	 * toast, so quick taps replace its text instead of queueing toasts; the options menu passes
	 * null and stays silent.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.stream.alquran.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg != null && toastMsg.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(toastMsg);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Stores the text for saving and shows it in the track title view, which is looked up lazily
	 * because onStop and playTrack drop the reference.
	 */
	void setStatusText(String status) {
		this.statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache's file path
	 * for it exists on disk.
	 */
	boolean isDownloaded(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Saves the first visible row and its pixel offset so updateListAdapter can restore them with
	 * setSelectionFromTop; row 5 scrolled up by 40 px is stored as 5 and -40. The player state and
	 * current track are saved too when a playlist exists.
	 */
	private void savePlaybackState() {
		int ind = 0;
		int top = 0;
		ind = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", ind);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString(
							"playerState",
							playlist.getState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the bound service holds the same playlist as this screen. It decides whether
	 * buttons and broadcasts go through the service.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()));
	}

	/**
	 * Share text comes first from the active service's now-playing text and current URI, then from
	 * the playlist's current track. If both are empty, a line built from the action bar title is
	 * used.
	 */
	private Intent buildShareIntent() {
		String listeningToText = "";
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0) {
				if (!title.equals(getString(R.string.no_track))) {
					listeningToText = getString(R.string.listening_to, title);
				}
			}
			AudioItem curAudio = audioService.getCurrentItem();
			if (curAudio != null) {
				if (listeningToText.length() > 0) {
					listeningToText += " ";
				}
				listeningToText += curAudio.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem curAudio = playlist.getCurrentItem();
			listeningToText = getListeningToText(curAudio);
		}
		if (listeningToText.length() == 0) {
			listeningToText = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
							lastRotation));
		}
		Intent shareIntent = new Intent("android.intent.action.SEND");
		shareIntent.setType("text/plain");
		shareIntent.putExtra("android.intent.extra.TEXT", listeningToText);
		return shareIntent;
	}

	/**
	 * If the refresh item exists, its action view becomes a spinner. If not, refreshInProgress
	 * records the request so onCreateOptionsMenu can show the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears both the spinner and any pending spinner request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Places the playlist in the manager's slot and sends SAVE with the JSON file name;
	 * loadPlaylist and expandPlaylist use the same file name.
	 */
	final void savePlaylist() {
		Class<?> cls = Podcast12523_PlaylistManager.class;
		Intent intent = new Intent(
				"com.stream.alquran.Podcast12523.PlaylistManager.action.SAVE", null, this,
				cls);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
				"Podcast12523_playlist.json");
		Podcast12523_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than the given age. A
	 * PLAYLIST_NOT_LOADED reply makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxSaveAgeMillis) {
		Class<?> cls = Podcast12523_PlaylistManager.class;
		Intent intent = new Intent(
				"com.stream.alquran.Podcast12523.PlaylistManager.action.LOAD", null, this,
				cls);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
				"Podcast12523_playlist.json");
		intent.putExtra(
				"com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxSaveAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the audio service only when it is neither bound nor being bound, so repeated calls
	 * from onStart or the cache receiver start at most one bind.
	 */
	final void startAudioService() {
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Class<?> cls = AudioService.class;
				Intent intent = new Intent("com.stream.alquran.audio.action.START", null,
						this, cls);
				intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Creates the adapter the first time; afterwards it swaps in the current playlist and, when
	 * bound, the cache service. The saved scroll position is reapplied each time. A pending sync
	 * may then start track 0 when the service is stopped, or paused on another playlist.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter adapter = getListAdapter();
			if (adapter == null) {
				setListAdapter(new PlaylistAdapter(
						this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast12523));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						playlistAdapter.setStatusSource(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int savedIndex = prefs.getInt("listIndex", 0);
				int savedTop = prefs.getInt("listTop", 0);
				ListView lv = getListView();
				lv.setSelectionFromTop(savedIndex, savedTop);
			}
			if (pendingPlaylistSync) {
				if (playlist != null) {
					if (audioService != null) {
						boolean isSelectedAlbum = playlist
								.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused() && !isSelectedAlbum)) {
							playTrack(0);
						}
						pendingPlaylistSync = false;
					}
				}
			}
		}
	}

	/**
	 * Makes the row current, hands the playlist to the service and sends a play intent for that
	 * index. A stored resume point of 0 or more becomes SEEK_TO, so a rewound track starts at 0.
	 * If the service is not bound yet, the same intent is used to bind it.
	 */
	final void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = (AudioItem) getListAdapter().getItem(index);
		if (track != null && audioService != null) {
			AudioService tmpService = audioService;
			tmpService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);

			Class<?> serviceClass = audioService.getClass();
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					serviceClass);
			intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int resumePoint = audioCacheService.getInt(track.getUri());
				if (resumePoint >= 0) {
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", resumePoint);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Reconciles the service's playlist with a newly loaded local one before handing the local one
	 * to the service. A service holding an unrelated playlist is left untouched. Otherwise the
	 * local cursor follows the service's current track, looked up by index, then item, then URI,
	 * and the service's state is copied.
	 */
	static void syncPlaylist(Podcast12523 activity, Playlist localList) {
		if (activity.audioService != null && localList != null) {
			Playlist remoteList = activity.audioService
					.getPlaylist();
			if (remoteList != null) {
				if (!remoteList.sameAs((Object) activity.playlist)) {
					if (!remoteList.isSamePlaylist(localList)) {
						return;
					}
					int remotePlaylistIndex = remoteList.getCurrentIndex();
					// The service's index is trusted only if the item at that index matches what
					// the service is playing; otherwise the track is searched in the local list.
					if (remotePlaylistIndex == -1
							|| !AudioItem.isSame(
									remoteList.getItem(remotePlaylistIndex),
									activity.audioService.getCurrentItem())) {
						AudioItem remoteTrack = activity.audioService.getCurrentItem();
						if (remoteTrack != null) {
							remotePlaylistIndex = localList
									.indexOf(remoteTrack);
							if (remotePlaylistIndex == -1) {
								remotePlaylistIndex = localList
										.indexOfUri(remoteTrack.getUri());
							}
						} else {
							remotePlaylistIndex = -1;
						}
					}

					// An index of -1 fails isValidIndex, so the local cursor keeps its old value
					// when the track is not found.
					if (localList.isValidIndex(remotePlaylistIndex)) {
						localList.setCurrentIndex(remotePlaylistIndex);
					}
				}
				localList.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(localList);
			activity.audioService.refresh();
		}
	}

	/**
	 * Relays audio service broadcasts to the list, seek bar and status text. They are ignored
	 * unless the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast12523 activity;

		public AudioServiceReceiver(Podcast12523 actvty) {
			activity = actvty;
		}

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if (activity.isPlayingPlaylist()) {
				if ("com.stream.alquran.broadcast.STATE_CHANGED"
						.equals(action)) {
					String newState = broadcastIntent
							.getStringExtra("com.stream.alquran.extra.STATE");
					int playerType = broadcastIntent.getIntExtra(
							"com.stream.alquran.extra.PLAYER_TYPE",
							0);
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.stream.alquran.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (activity.seekBar != null) {
						int currentValue = broadcastIntent.getIntExtra(
								"com.stream.alquran.extra.SEEK_POSITION", 0);
						// The position extra, in milliseconds with 0 as default, drives both the
						// seek bar and the formatted current-time label.
						activity.seekBar.setProgress(currentValue);
						String currentString = TimeFormatter.formatMillis(currentValue);
						if (activity.currentTimeView == null) {
							activity.currentTimeView = (TextView) activity
									.findViewById(R.id.time_current);
						}
						if (activity.currentTimeView != null) {
							activity.currentTimeView.setText(currentString);
						}
					}
				} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
					String newText = broadcastIntent
							.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
					if (newText != null) {
						activity.setStatusText(newText);
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts by redrawing rows, autoplaying finished downloads,
	 * showing toasts and syncing the cache file once it is loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast12523 activity;

		public AudioCacheServiceReceiver(Podcast12523 actvty) {
			activity = actvty;
		}

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromURI = broadcastIntent
						.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					boolean inQueue = false;
					int loadIndex = -1;
					if (activity.playlist != null) {
						loadIndex = activity.playlist.indexOfUri(fromURI);
					}
					if (loadIndex != -1) {
						inQueue = true;
					}
					// Finished downloads are acted on only when their URI is in this playlist;
					// with the autoplay extra set, playback starts at that index and the audio
					// service is bound if needed.
					if (inQueue) {
						boolean autoPlay = broadcastIntent.getBooleanExtra(
								"com.stream.alquran.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (activity.audioService != null) {
								AudioService service = activity.audioService;
								service.setPlaylist(activity.playlist);
								service.refresh();
								activity.audioService.setActive(true);
							}
							Class<?> serviceClass = AudioService.class;
							Intent intent = new Intent(
									"com.stream.alquran.audio.action.PLAY", null, activity,
									serviceClass);
							intent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
									loadIndex);
							intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							activity.startService(intent);
							activity.startAudioService();
						}
					}
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fromURI = broadcastIntent
						.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					boolean inQueue = false;
					int loadIndex = -1;
					if (activity.playlist != null) {
						loadIndex = activity.playlist.indexOfUri(fromURI);
					}
					if (loadIndex != -1) {
						inQueue = true;
					}
					if (inQueue) {
						Toast.makeText(activity, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = broadcastIntent
						.getStringExtra("com.stream.alquran.extra.FILENAME");
				// Only the load of this podcast's cache file starts a CacheSyncTask; it is stored
				// on the activity so onStop can cancel it.
				if (fileName != null
						&& fileName
								.equals("Podcast12523_cache.dat")) {
					activity.cacheLoadTask = new CacheSyncTask(
							activity);
					if (activity.cacheLoadTask != null) {
						activity.cacheLoadTask.execute();
					}
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = broadcastIntent
						.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded playlist is synced, shown and saved; an
	 * expanded one is synced and shown and the spinner is cleared. A failed load falls back to
	 * expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast12523 activity;

		public PlaylistManagerReceiver(Podcast12523 actvty) {
			activity = actvty;
		}

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			final Playlist curPlaylist;
			final RepeatMode repeatSource;
			final ShuffleMode shuffleSource;
			String action = broadcastIntent.getAction();
			int justExpanded = 1;
			if ("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// justExpanded ends up 0 when there is no service, or when the service holds a
				// different playlist. The new playlist is pushed to the service only when the
				// service holds this playlist or none.
				if (activity.audioService == null
						|| (activity.audioService.getPlaylist() != null
								&& !activity.audioService.getPlaylist()
										.isSamePlaylist(activity.playlist))) {
					justExpanded = 0;
				}
				repeatSource = RepeatMode.OFF;
				shuffleSource = activity.getShuffleMode();
				curPlaylist = Podcast12523_PlaylistManager
						.getCurrentPlaylist();
				if (curPlaylist != null) {
					activity.playlist = curPlaylist;
					activity.playlist
							.setRepeatMode(repeatSource);
					activity.playlist
							.setShuffleMode(shuffleSource);
					syncPlaylist(activity, activity.playlist);
					activity.updateListAdapter(activity.getListView());
					// A loaded playlist is saved again straight away, which only the loaded branch
					// does.
					activity.savePlaylist();
					if (justExpanded != 0) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					// The options menu is rebuilt so the refresh and go-to-current-track items
					// reflect the new playlist.
					activity.invalidateOptionsMenu();
				}
			} else if ("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				activity.expandPlaylist();
			} else if ("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (activity.audioService == null
						|| (activity.audioService.getPlaylist() != null
								&& !activity.audioService.getPlaylist()
										.isSamePlaylist(activity.playlist))) {
					justExpanded = 0;
				}
				repeatSource = RepeatMode.OFF;
				shuffleSource = activity.getShuffleMode();
				curPlaylist = Podcast12523_PlaylistManager
						.getCurrentPlaylist();
				if (curPlaylist != null) {
					activity.playlist = curPlaylist;
					activity.playlist
							.setRepeatMode(repeatSource);
					activity.playlist
							.setShuffleMode(shuffleSource);
					syncPlaylist(activity, activity.playlist);
					activity.updateListAdapter(activity.getListView());
					if (justExpanded != 0) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.invalidateOptionsMenu();
				}
				// The spinner is cleared even when the manager returned no playlist.
				activity.hideRefreshProgress();
			} else if ("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = broadcastIntent
						.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must be a PlaylistStatus name or valueOf throws; only
					// ERROR_EXPANDING changes the screen, by clearing the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Listens for the set-ringtone service's success and error broadcasts, registered in onStart
	 * and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast12523 activity;

		public SetRingtoneReceiver(Podcast12523 actvty) {
			activity = actvty;
		}

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if (!"com.stream.alquran.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.stream.alquran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
