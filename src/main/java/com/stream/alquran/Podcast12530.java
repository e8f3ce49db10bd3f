/*
 * Lists a podcast's episodes and drives their playback, downloads, sharing, ringtone setting and
 * track-info dialogs. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, whose broadcasts return it
 * through Podcast12530$PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers four receivers, and onStop undoes both. The receivers and connections work
 * directly on package-private fields such as playlist and audioService. Play requests are intents
 * to AudioService, sent after handing it the playlist with setPlaylist and refresh. Scroll
 * position, repeat mode and dialog contents persist in preferences and the instance Bundle.
 */
package com.stream.alquran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast12530 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * A static switch read by onCreateContextMenu; when it is false, the download entries are
	 * never offered.
	 */
	static boolean downloadsEnabled = true;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means the theme is not yet resolved. onCreate asks ActionBarHelper for it once, and the
	 * result is reused for titles and action-bar styling.
	 */
	int themeId = -1;

	private PlayMode playbackSource = PlayMode.STREAM;
	
	private View trackInfoView;
	private Toast toast = null;

	CacheManager pendingLoader;
	/**
	 * audioBinding is set before bindService, and audioBound guards unbinding in onStop. Together
	 * they keep bindAudioService and playTrack from binding twice.
	 */
	boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean audioCacheBinding;
	boolean audioCacheBound;	

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean showShare = false;
	
	/**
	 * expandable means the playlist comes from the manager service rather than straight from
	 * resource arrays. needRefresh decides whether the refresh menu item is kept.
	 */
	private boolean expandable;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the refresh menu item existed, so that
	 * onCreateOptionsMenu can show it once the menu is built. It is also saved across recreation.
	 */
	private boolean refreshProgressShown;
	
	boolean pendingRefresh = false;
	/**
	 * The list scroll state from onRestoreInstanceState; onResume applies it once and then clears
	 * it.
	 */
	private Parcelable listState;
	private final Handler handler = new Handler();
	/**
	 * The scroll offset of the track-info dialog. It is saved with the instance state and restored
	 * by ScrollRestoreRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * The metadata fetch started by onPrepareDialog, kept so that onDestroy can cancel it.
	 */
	Loadable trackTask;
	private ServiceConnection audioConnection = new PodcastServiceConnection4(this);   
	private Podcast12530$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12530$AudioServiceReceiver audioServiceReceiver;
	
	CacheRefreshTask8 downloadTask;
	
	private int displayRotation = -1;
	
	private boolean configChanging;
	SeekBar progressBar;
	TextView currentTimeView;

	Playlist playlist;
	/**
	 * Added to adapter positions to get playlist indices in the context menu, its handler and list
	 * clicks.
	 */
	private int playlistOffset;
	AudioService audioService;
	AudioCacheService audioCacheService;
	
	// Track info for TrackInfoDialog box.
	boolean trackInfoShowing;
	/**
	 * The item whose info was requested. It is stored in the Bundle so that dialog 3 can start the
	 * fetch again after recreation.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Podcast12530$SetRingtoneReceiver ringtoneReceiver;
	
	private Podcast12530$PlaylistManagerReceiver playlistReceiver;
	

	/**
	 * Builds the share text for one track inside the listening_to string. Without a title the text
	 * is just the URI. With a title it is the title, then any of album, artist and formatted date
	 * in parentheses, then a space and the URI. For example, title T, album A, artist R and no
	 * date give "T (A, R) " followed by the URI. A null track gives the string with empty text.
	 */
	private String getListeningToText(AudioItem track) {
		String text = "";
		
		if (track != null) {
			text = track.getTitle();
			if (text == null || text.length() <= 0) {
				text = track.getUri();
				if (text == null || text.length() <= 0) {
					text = "";
				}
			} else {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String dateString = track.getDate();

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = dateString != null && dateString.length() > 0;

				if (hasAlbum || hasArtist || hasDate) {
					text += " (";

					if (hasAlbum) {
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasDate) {
							String date = DateUtils
									.formatDateTime(
											this,
											DateParser.parse(dateString)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);

							text += ", " + date;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasDate) {
							String date = DateUtils
									.formatDateTime(
											this,
											DateParser.parse(dateString)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);

							text += ", " + date;
						}
					} else if (hasDate) {
						String date = DateUtils
								.formatDateTime(
										this,
										DateParser.parse(dateString).getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);

						text += date;
					}

					text += ")";
				}

				if (text.length() > 0) {
					text += " ";
				}

				text += track.getUri();
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Hands a track to SetRingtoneService after several checks, each of which shows a long toast
	 * instead when it fails. External storage must be mounted and a playlist must exist. The index
	 * must be valid with a non-null item, and the item must not be a live stream. A ringtone,
	 * unlike a notification or alarm sound, also needs a device with a phone type.
	 */
	private void setAsRingtone(int idx, int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			boolean handled = false;
			AudioItem item = null;

			if (playlist != null) {
				handled = true;

				if (playlist.isValidIndex(idx)) {
					item = playlist.getItem(idx);
				}

				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						int phoneType = TelephonyManager.PHONE_TYPE_NONE;
						if (telephonyManager != null) {
							phoneType = telephonyManager.getPhoneType();
						}
						
						// A missing TelephonyManager counts as a phone; only an explicit
						// PHONE_TYPE_NONE blocks the ringtone type.
						boolean isPhone = (telephonyManager == null || phoneType != TelephonyManager.PHONE_TYPE_NONE);
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							
							// The item, the playlist folder and the ringtone type travel as extras
							// to the service.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE",
									type);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}

			// handled stays false only when there is no playlist.
			if (!handled) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();

		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist. The argument is sent as the
	 * maximum age in milliseconds, for example DateUtils.DAY_IN_MILLIS, or 86,400,000 from
	 * onRestart. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * triggers an expansion.
	 */
	private void loadPlaylist(long maxSecs) {
		Intent intent = new Intent("com.stream.alquran.Podcast12530.PlaylistManager.action.LOAD",
				null, this, com.stream.alquran.Podcast12530_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
				"Podcast12530_playlist.json");
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSecs);
		startService(intent);
	}
	
	/**
	 * Creates the PlaylistAdapter on first use. Otherwise it gives the existing adapter the
	 * current playlist and, if the cache service is bound, that service as status source. Called
	 * from onCreate, after playlist broadcasts and when an expansion cannot be built.
	 */
	void bindListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter adapter = getListAdapter();
			
			if (adapter == null) {
				setListAdapter(new PlaylistAdapter(
						this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast12530));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					
					if (audioCacheService != null) {
						playlistAdapter.setStatusSource(audioCacheService);
					}
				}
			}

			// Restores the scroll position written by savePlaybackState. listIndex is the first
			// visible row and listTop its pixel offset; both are 0 if nothing was saved.
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				int listTop = sharedPrefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// pendingSelection is consumed once. Track 0 is started if the service is playing or
			// paused on a different list.
			if (pendingSelection && playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(audioPlaylist);
				
				boolean isPlaying = audioService.isPlaying();
				boolean isPaused = audioService.isPaused();

				if ((isPlaying || isPaused) && !sameList) {
					playTrack(0);
				}
				
				pendingSelection = false;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
	 * the value the repeat indicator reads to pick the next mode. A non-empty message is shown in
	 * one reused Toast, so repeated taps replace the text instead of queuing toasts. Options-menu
	 * callers pass null and show nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		Context context = Podcast12530.this;
		SharedPreferences prefs = context.getSharedPreferences("com.stream.alquran.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast12530.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private TextView titleView;

	private ImageView backgroundImage;

	private String statusText;

	/**
	 * Stores the text so onSaveInstanceState can keep it, and shows it in the title view. The view
	 * is looked up again after playTrack or onStop clear the cached reference.
	 */
	void setStatusText(String message) {
		statusText = message;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(message);
	}

	// Whether the downloaded copy of the given URI exists on disk.
	boolean isFileCached(String uri) {
		// getFilePath maps the URI to the cache service's local path. An unbound service or an
		// empty URI returns false without touching the disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes position the playlist's current index. When the service is bound, it then hands over
	 * the playlist, marks the service active and starts its play action at that index. The same
	 * number indexes both the playlist and the adapter, so callers pass indices that already
	 * include playlistOffset. Without a bound service, only the current index changes.
	 */
	final void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem) this.getListAdapter().getItem(
				position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
				
				int seekPosition;
				
				// A stored resume position from the cache service is sent as SEEK_TO when it is
				// non-negative. Rewinding writes 0 there, so a rewound track starts from the
				// beginning.
				if (audioCacheService != null) {
					seekPosition = audioCacheService.getInt(item.getUri());
					if (seekPosition >= 0) {
						intent.putExtra("com.stream.alquran.extra.SEEK_TO",
								seekPosition);
					}
				}
				
				startService(intent);
				titleView = null;
				// Binding with the play intent attaches the activity to the service started just
				// above.
				if (!audioBound) {
					audioBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to the display names used in setAsRingtone's toasts;
	 * any other type throws.
	 */
	private String ringtoneTypeName(int type) {
		String text = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			text = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			text = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			text = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return text;
	}
	
	/**
	 * Publishes an empty shell playlist (name, modes and detail activity, but no tracks) as the
	 * manager's current playlist. It then asks the manager to fill it from the four resource
	 * arrays and save it to the JSON file afterwards. The spinner shown here is hidden by
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder returns null, the user is
	 * told and the list is rebound with the playlist the activity already holds.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12530.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), com.stream.alquran.Podcast12530_PlaylistManager.class);
		
		Playlist playlist = new PlaylistExpander(this)
			.setName("Podcast12530/podcast_playlist_477679_495624_12530")
			.setExpandMode(ExpandMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setDetailActivity("com.stream.alquran.Podcast12530_Episode")
			.build();

		if (playlist != null) {
			com.stream.alquran.Podcast12530_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12530_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Podcast12530_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12530_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12530_track_types);
			
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
					"Podcast12530_playlist.json");
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshIndicator();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			
			bindListAdapter(getListView());
		}
		
	}
	
	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Records the first visible row and the top pixel offset of its view (0 when the list has no
	 * children), so bindListAdapter can scroll back to the same spot. It also stores the
	 * playlist's state name and current index. Called from onPause and before a manual refresh.
	 */
	private void savePlaybackState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					editor.putString("playerState", playlist
							.getState().name());
					
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True whenever the bound service holds this screen's playlist, whether or not it is actually
	 * playing. The receivers and the prev/next buttons use it to decide whether commands go to the
	 * service.
	 */
	final boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()));
	}
	
	/**
	 * Builds a text/plain SEND intent. An active service supplies its now-playing text, skipped
	 * when it equals the no_track placeholder, followed by its current item's URI. Otherwise the
	 * playlist's current item is described by getListeningToText. If that leaves no text, the app
	 * title is used.
	 */
	private Intent createShareIntent() {
		String text = "";
		
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			
			AudioItem track = audioService.getCurrentItem();
			if (track != null) {
				if (text.length() > 0) {
					text += " ";
				}
				
				text += track.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = getListeningToText(playlist.getCurrentItem());
		}

		if (text.length() == 0) {
			String appName = ActionBarHelper.getTitle(this, themeId);
			text = getString(R.string.listening_to, appName);
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		return intent;
	}

	/**
	 * Without a refresh menu item there is nothing to animate yet, so the request is remembered in
	 * refreshProgressShown for onCreateOptionsMenu.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressShown = false;
		} else {
			refreshProgressShown = true;
		}
	}

	/**
	 * Called from expansion results, errors and onStop; it clears any pending request as well as
	 * the spinner.
	 */
	final void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshProgressShown = false;
	}
	
	/**
	 * The manager saves whatever playlist is its current one, so this screen's list is published
	 * first.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12530.PlaylistManager.action.SAVE", null,
				this, com.stream.alquran.Podcast12530_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
				"Podcast12530_playlist.json");
		com.stream.alquran.Podcast12530_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Binds without starting playback; the START action carries player type 2, the same type the
	 * play paths send.
	 */
	final void bindAudioService() {
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			
			Intent intent = new Intent("com.stream.alquran.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			Context context = this;
			String message = null;
			int id = v.getId();
			// Play resumes from the playlist's current index, or 0 without a playlist, after the
			// service has been given this playlist.
			if (id == com.stream.alquran.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent
							.putExtra(
									"com.stream.alquran.extra.TRACK_INDEX",
									(playlist != null ? playlist
											.getCurrentIndex() : 0));
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == com.stream.alquran.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == com.stream.alquran.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == com.stream.alquran.R.id.prev) {
				// If the service holds this list, the step is sent to it; otherwise only the local
				// current index moves and the rows are redrawn. A toast appears only when neither
				// is possible. The next button below works the same way.
				boolean handled = false;
				boolean isCurrentTrack = isCurrentTrackPlaying();

				if (isCurrentTrack) {
					handled = true;
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						handled = true;
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				if (!handled) {
					Toast.makeText(context, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.stream.alquran.R.id.next) {
				boolean handled = false;
				boolean isCurrentTrack = isCurrentTrackPlaying();

				if (isCurrentTrack) {
					handled = true;
						
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						handled = true;
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				if (!handled) {
					Toast.makeText(context, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.stream.alquran.R.id.indicator_shuffle_box) {
				boolean turnShuffleOn = getShuffleMode() == ShuffleMode.SEQUENTIAL;
				if (turnShuffleOn) {
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == com.stream.alquran.R.id.indicator_repeat_box) {
				// The stored mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. An absent
				// value counts as OFF, and a stored name that is not a RepeatMode constant makes
				// valueOf throw.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
						"com.stream.alquran.SoundBoardActivity", Context.MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));

				switch (mode) {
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
				}
			}
		}
	}
	
	/**
	 * Performs the action chosen from the menu built in onCreateContextMenu. The item id is the
	 * list position, turned into a playlist index by adding playlistOffset, and the group id names
	 * the action. Every known group reports the item as handled, even when its preconditions fail
	 * and nothing happens. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int idx = item.getItemId();
		if (idx != -1) {
			idx = idx + playlistOffset;
			
			int groupId = item.getGroupId();
			
			switch (groupId) {
			case 1:
				handled = true;
				if (canSetRingtone) {
					setAsRingtone(idx, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				handled = true;
				if (canSetNotification) {
					setAsRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				handled = true;
				if (canSetAlarm) {
					setAsRingtone(idx, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				handled = true;
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(idx);
						if (selectedItem != null) {
							String text = getListeningToText(selectedItem);
							if (text.length() == 0) {
								String appName = ActionBarHelper.getTitle(this, themeId);
								text = getString(R.string.listening_to, appName);
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and opens dialog 3; the metadata fetch itself starts in
			// onPrepareDialog.
			case 6:
				handled = true;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(idx);
					if (selectedItem != null) {
						boolean isLive = selectedItem.getSource().isLiveStream();
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Only remote, non-live items are downloaded. With the cache service bound it is
			// called directly; otherwise a DOWNLOAD intent carries AUTOPLAY true, which
			// Podcast12530$AudioCacheServiceReceiver reads to start playback once the file is
			// cached. Group 12 below does the same without autoplay.
			case 11: // download and play
				handled = true;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(idx);
					if (selectedItem != null) {
						if (selectedItem.isRemote() && !selectedItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI",
										selectedItem.getUri());
								intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
								
								startService(intent);
							}
						}
					}
				}
				break;
			case 12: // download 
				handled = true;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(idx);
					if (selectedItem != null) {
						if (selectedItem.isRemote() && !selectedItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI",
										selectedItem.getUri());
								intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
								
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // cancel download
				handled = true;
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(idx);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14: // stream
				handled = true;
				playTrack(idx);
				break;
			case 15: // play
				handled = true;
				playTrack(idx);
				break;
			// Pause, and stop below, act only when the selected row is the current track of the
			// list the service holds.
			case 16: // pause
				handled = true;
				if (audioService != null && playlist != null) {
					boolean canStop = false;
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist)) {
						if (playlist.isCurrentIndex(idx)) {
							canStop = true;
						}
					}
					
					if (canStop) {
						audioService.refresh();
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			case 17: // stop
				handled = true;
				if (audioService != null && playlist != null) {
					boolean canStop = false;
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist)) {
						if (playlist.isCurrentIndex(idx)) {
							canStop = true;
						}
					}
					
					if (canStop) {
						audioService.refresh();
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			// For the service's current track, the player seeks to 0 and the saved resume position
			// is reset. For any other row only the saved position is reset, which needs the cache
			// service. Example: a row saved at 90000 gets 0, so playTrack sends SEEK_TO 0 the next
			// time.
			case 18: // rewind
				handled = true;
				boolean changed = false;
				if (audioService != null && playlist != null) {
					boolean canRewind = false;
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist)) {
						if (playlist.isCurrentIndex(idx)) {
							canRewind = true;
						}
					}
					
					if (canRewind) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						changed = true;
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(idx), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(idx), 0);
							changed = true;
						}
					}
					
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// A completed deletion is announced by a DELETED broadcast, which shows a notice if
			// the URI is in this playlist.
			case 19: // delete file
				handled = true;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(idx);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.getUri());
						} else {
							Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									selectedItem.getUri());
							
							startService(intent);
						}
					}
				}
				
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12530_background_image);
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}
		
		// Restores the track-info dialog fields, status text and refresh flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// While the manager is already loading, no new request is sent; its broadcast will deliver
		// the playlist.
		boolean isLoading = com.stream.alquran.Podcast12530_PlaylistManager.isLoading(this);
		
		pendingSelection = false;
		
		if (!isLoading) {
			expandable = Playlist.isExpandable(this,
					com.stream.alquran.R.array.Podcast12530_track_types,
					com.stream.alquran.R.array.Podcast12530_track_files);
			if (expandable) {
				needRefresh = true;
				// The maximum age is 0 while track info is showing or pending, and one day
				// otherwise. needRefresh keeps the refresh action in the menu.
				loadPlaylist(trackInfoShowing || trackInfoItem != null ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A fixed playlist needs no service round trip, so it is built from the resource
				// arrays and shown immediately.
				playlist = new PlaylistExpander(this)
					.setName("Podcast12530/podcast_playlist_477679_495624_12530")
					.setTracks(this,
							com.stream.alquran.R.array.Podcast12530_track_files,
							com.stream.alquran.R.array.Podcast12530_track_titles,
							com.stream.alquran.R.array.Podcast12530_track_descriptions,
							com.stream.alquran.R.array.Podcast12530_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setDetailActivity("com.stream.alquran.Podcast12530_Episode")
					.build();
				bindListAdapter(listView);
			}
		} else {
			// After recreation, these flags have already been restored from the Bundle.
			if (savedInstanceState == null) {
				expandable = Playlist.isExpandable(this,
						com.stream.alquran.R.array.Podcast12530_track_types,
						com.stream.alquran.R.array.Podcast12530_track_files);
				needRefresh = expandable;
			}
			boolean isExpanding = com.stream.alquran.Podcast12530_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				showRefreshIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
	}

	/**
	 * Builds the per-row menu from the item's cache state and playback state. Items are added with
	 * the list position as id and an action number as group, which onContextItemSelected decodes.
	 * Without a bound cache service, only share and track info are offered. Nothing is added for
	 * an index outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int idx = info.position + playlistOffset;
		
		if (playlist != null && playlist.isValidIndex(idx)) {
			AudioItem item = playlist.getItem(idx);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				
				// This branch covers remote items not yet in the cache. Download, cancel, stream
				// and transport entries are chosen from the cache state and the service's playback
				// state.
				if (item != null && item.isRemote() && !item.isLocal()
						&& !audioCacheService.isLoaded(item.getUri())) {
					if (downloadsEnabled) {
						String uri = item.getUri();
						// Downloading is offered unless the item is queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while the item
						// streams.
						boolean canDownload = false;	
						if (audioCacheService != null) {
							CacheState state = audioCacheService.loadItem(uri);
							canDownload = state != CacheState.QUEUED
									&& state != CacheState.DOWNLOADING
									&& state != CacheState.DOWNLOADED
									&& state != CacheState.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.loadItem(item.getUri()) != CacheState.STREAMING) {
								menu.add(11, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0,
									R.string.audio_context_menu_download);
							
						}
					}
					
					String uri = item.getUri();
					boolean canCancel = false;	
					if (audioCacheService != null) {
						CacheState state = audioCacheService.loadItem(uri);
						canCancel = state == CacheState.DOWNLOADING;
					}
					if (canCancel) {
						menu.add(13, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					
					uri = item.getUri();
					boolean canStream = false;	
					if (audioCacheService != null) {
						CacheState state = audioCacheService.loadItem(uri);
						canStream = state != CacheState.STREAMING
								&& state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED
								&& state != CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, info.position, 0,
								R.string.audio_context_menu_stream);
					}
					
					// For the service's current track, pause needs it playing, stop needs it
					// playing or paused, and rewind needs a position above 0. Other rows get
					// rewind only when a resume position above 0 is stored.
					boolean isCurrentList = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						isCurrentList = true;
					}
					
					if (isCurrentList && playlist.isCurrentIndex(idx)) {
						if (audioService.isPlaying()) {
							menu.add(16, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (audioService.isPlaying() || audioService.isPaused()) {
							menu.add(17, info.position, 0,
									R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, info.position, 0,
										R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getInt(item.getUri()) > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getInt(item.getUri()) > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					
					// This branch covers local or cached items. Play is offered unless this exact
					// row is playing, pause, stop and rewind are decided from the playlist's
					// PlaybackState, and delete appears only for cached files.
					boolean isCurrentList = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						isCurrentList = true;
					}
					
					PlaybackState state = playlist.getState();
					
					if (!isCurrentList || !playlist.isCurrentIndex(idx)
							|| state != PlaybackState.Playing) {
						menu.add(15, info.position, 0,
								R.string.audio_context_menu_play);
					}
					
					if (isCurrentList && playlist.isCurrentIndex(idx)) {
						if (state == PlaybackState.Playing
								|| state == PlaybackState.Preparing) {
							menu.add(16, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(17, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.getUri()) > 0) {
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
					
						if (item != null && audioCacheService.isLoaded(item.getUri())) {
							menu.add(19, info.position, 0,
									R.string.audio_context_menu_delete);
						}
				}
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
			menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
		
	}
	
	/**
	 * Creates the about dialog (0), the track-info dialog (2) and the indeterminate
	 * getting-track-info progress dialog (3); their contents are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		AlertDialog.Builder builder;
		
		switch(id) {
		case 0: // about
			dialog = AboutDialog.createAboutDialog(this);
			break;
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new OkFlagListener(this))
					.setOnCancelListener(
							new CancelFlagListener(this));
			
			dialog = builder.create();
			break;
		case 3: // getting track info
			ProgressDialog progressDialog;
			
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelFetchListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * The share entry gets a ShareActionProvider only when showShare is set; otherwise it is
	 * removed. The refresh entry is kept only when needRefresh is set, and it shows any spinner
	 * left pending by showRefreshIndicator.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(com.stream.alquran.R.menu.podcast_list_options_menu, menu);
		
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					
					Intent intent = createShareIntent();
					
					actionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonItems(inflater, menu, true);
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running metadata fetch and drops the references to the service and the
	 * background drawable.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (trackTask != null) {
			trackTask.cancel(true);
			trackTask = null;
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
	 * Opens the episode detail activity for the tapped row, publishing this playlist as the
	 * manager's current playlist so that TRACK_INDEX refers to it. A negative index opens nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int idx = position + playlistOffset;
		if (idx >= 0) {
			Intent intent = new Intent(com.stream.alquran.Podcast12530.this, com.stream.alquran.Podcast12530_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", idx);
			
			com.stream.alquran.Podcast12530_PlaylistManager.setCurrentPlaylist(playlist);
			
			ActivityHooks.launch(this,
					new ActivityStarter(this, intent));
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * The activity's own menu items are handled first, then ActionBarHelper's common items, then
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case com.stream.alquran.R.id.stop:
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
            }
			handled = true;
			break;
		case com.stream.alquran.R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		// Saving the scroll position first lets the rebind after expansion return to it.
		case com.stream.alquran.R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			ShuffleMode mode2 = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		// Repeat modes are applied only when a playlist exists; otherwise the item falls through
		// to the other handlers.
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
		// Opens the current track's detail screen under the same condition onPrepareOptionsMenu
		// uses to show this item.
		case R.id.goto_current_track:
			boolean isCurrentTracks = false;
			
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist)) {
						isCurrentTracks = true;
					}
				}
				
				int trackIndex = playlist.getCurrentIndex();

				if (isCurrentTracks && trackIndex != -1) {
					Intent intent = new Intent(this, com.stream.alquran.Podcast12530_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					
					com.stream.alquran.Podcast12530_PlaylistManager.setCurrentPlaylist(playlist);
					
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		
		if (!handled && ActionBarHelper.handleMenuItem(this, item)) {
			handled = true;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Saves the scroll position each time the screen is left.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2: // track info
			// Each metadata field shows its heading, divider and text when it is non-empty, and
			// hides all three otherwise. An empty title shows track_has_no_title instead.
			if (this.trackInfoShowing && trackInfoView != null) {
				
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title.setText(this.trackInfoTitle);
					} else {
						title.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(this.trackInfoArtist);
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

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(this.trackInfoAlbum);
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
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(this.trackInfoYear);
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
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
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
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// Scrolling is restored in a posted runnable because the text is laid out
						// only after this call.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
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
			
			break;
		// Picks a metadata loader for trackInfoItem. Live streams use a ProgressTask with
		// PodcastMetadataListener, bundled assets a MetadataLoadTask on the asset's file
		// descriptor, and other items a MetadataLoader on the URI. Each task is stored in
		// trackTask.
		case 3: // getting track info
			AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isLive = item.getSource().isLiveStream();
				
				if (isLive) {
					trackInfoItem = item;
					
					PodcastMetadataListener listener = new PodcastMetadataListener(this, item);
					
					ProgressTask task = new ProgressTask(listener);
					trackTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					
					TrackInfoCallback7 listener = new TrackInfoCallback7(this, item);
					
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(listener);
						trackTask = task;
						try {
							String uri = item.getUri();
							// Asset paths are prefixed with the playlist folder, so folder audio
							// and URI a.mp3 open audio/a.mp3.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and
							// PlainTrackInfoTask is posted to the UI thread instead.
							e.printStackTrace();
							trackTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new PlainTrackInfoTask(this, item));
							}
						}
					} else {
						MetadataLoader task = new MetadataLoader(listener);
						trackTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to query, an error toast is posted.
				if (handler != null) {
					handler.post(new TrackInfoErrorToast(this));
				}
			}
			break;
		}
	}
	


	/**
	 * Shows the go-to-current-track item only while the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean isCurrentTracks = false;
			
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist)) {
						isCurrentTracks = true;
					}
				}
				
				int trackIndex = playlist.getCurrentIndex();

				menuItem.setVisible(isCurrentTracks && trackIndex != -1);
			} else {
				menuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For expandable playlists, this reacts to the manager's last status. An expanded playlist is
	 * expanded again, and a saved one is reloaded with a one-day maximum age (24*60*60*1000 =
	 * 86,400,000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (expandable) {
			ActivityHooks.onRestart();
			
			PlaylistStatus status = com.stream.alquran.Podcast12530_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long DELAY = 24 * 60 * 60 * 1000;
				loadPlaylist(DELAY);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Applies the saved list scroll state once, then clears it so later resumes keep the current
	 * position.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityHooks.onResume(this);
	}
	
	/**
	 * Marks the teardown as a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys onCreate and onRestoreInstanceState read back: list state, track-info dialog
	 * contents, refresh flags and status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		
		// The dialog's scroll offset is captured only while the dialog is showing.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", expandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services and registers the four receivers. Each step is guarded by its flag or
	 * null check, and onStop clears them, so starts and stops pair up without binding or
	 * registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		Activity activity = this;
		playbackSource = PodcastPreferences.getPlayMode(activity);
		
		bindAudioService();
		
		// audioCacheBinding blocks a second bind until onStop resets it.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			
			bindService(new Intent("com.stream.alquran.AudioCache.action.START",
					null, activity, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12530$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12530$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12530$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.stream.alquran.Podcast12530.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12530$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

	}
	
	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache refresh task, unbinds both services, unregisters the receivers, drops cached views
	 * and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (expandable && !com.stream.alquran.Podcast12530_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		
		// The adapter stops reading cache status before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource(null);
		}
		
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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
		
		titleView = null;
		progressBar = null;
		
		hideRefreshIndicator();
		
		ActivityHooks.onStop(this);
	}

	/**
	 * Reset to false in onCreate, and read and cleared by bindListAdapter.
	 */
	boolean pendingSelection;
	private ServiceConnection cacheConnection = new PodcastCacheServiceConnection(this);  
	private RepeatingTask progressTimer = new RepeatingTask(new PodcastBlinkTask22(this));
	Runnable progressRunnable = new PodcastProgressTask22(this);

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
