/*
 * Shows one podcast's playlist as a list and drives playback and caching of its tracks through the
 * bound AudioService and AudioCacheService. onStart binds both services and registers four
 * receivers, which call back into package-level methods such as refreshList, syncServicePlaylist
 * and expandPlaylist. onStop saves the playlist and undoes that work. The playlist is either built
 * from resource arrays in onCreate, or loaded and expanded by Podcast12529_PlaylistManager through
 * its static playlist slot. Context menu entries carry the action in their group id and the list
 * position in their item id.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast12529 extends SherlockListActivity implements View.OnClickListener {
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Shared by all instances; onCreate asks it whether the action bar shows the up affordance for
   * the "list" screen.
   */
  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
  /**
   * Static, so it applies to every instance; when false, onCreateContextMenu leaves out the
   * download entries.
   */
  static boolean showDownloadOptions = true;
  /**
   * -1 means not yet resolved; onCreate fills it from ActionBarHelper, and it is later passed to
   * the theme and title helpers.
   */
  int themeIndex = -1;
  private PlayMode playerMode = PlayMode.STREAM;
  private Toast toast = null;
  /**
   * Set before each bindService call for the audio service and cleared in onStop, so
   * startAudioService does not issue a second bind while one is pending.
   */
  private boolean bindingInProgress;
  /**
   * Plays the same role for the cache service binding made in onStart.
   */
  private boolean cacheServiceBinding;
  /**
   * These four flags gate the ringtone, notification, alarm and share context menu actions.
   */
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  /**
   * When false, onCreateOptionsMenu removes the share action from the options menu.
   */
  private boolean shareActionEnabled;
  /**
   * Decided in onCreate from the track resource arrays, or restored from the bundle; onRestart
   * reloads and onStop saves the playlist only when it is true.
   */
  private boolean playlistExpandable;
  /**
   * Set in onRetainNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingConfig;
  /**
   * Added to each adapter position before that position indexes the playlist; at its default of 0
   * the two are equal.
   */
  private int playlistOffset;
  private int displayRotation = -1;
  /**
   * Held between onRestoreInstanceState and onResume, which applies it to the list once and then
   * drops it.
   */
  private Parcelable savedListState;
  private ImageView backgroundImage;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner should run while refreshMenuItem is not yet available;
   * onCreateOptionsMenu then starts it, and the bundle keeps it as "StartProgressWhenActionReady".
   */
  private boolean refreshInProgress;
  /**
   * Keeps the refresh item in the options menu; it is set when the playlist can be expanded.
   */
  private boolean needRefreshAction;
  private View trackInfoView;
  private TextView trackTitleView;
  /**
   * Last text put in the track title view, saved and restored with the instance state.
   */
  private String statusText;
  /**
   * These fields fill the track info dialog (id 2) in onPrepareDialog and survive recreation
   * through the bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The playlist the list shows; receivers replace it, and it is handed to AudioService with
   * setPlaylist before playback commands.
   */
  Playlist playlist;
  /**
   * Started by the cache receiver when this activity's cache file is loaded, and cancelled in
   * onStop.
   */
  CacheRefreshTask7 cacheLoadTask;
  CacheManager playlistListener;
  /**
   * When true, the next bindListAdapter call may start track 0; onCreate sets it false, and
   * bindListAdapter clears it after the check.
   */
  boolean needsPlaylistSync;
  AudioService audioService;
  boolean audioServiceBound;
  SeekBar seekBar;
  TextView currentTimeView;
  /**
   * Track whose info dialog is being prepared; it is kept in the bundle so a recreated activity
   * knows info is pending.
   */
  AudioItem infoItem;
  /**
   * The running metadata or stream-info task, cancelled in onDestroy.
   */
  Loadable infoLoadTask;
  /**
   * Created along with the activity, so its posts run on the main thread; onPrepareDialog uses it
   * to run dialog follow-ups after it returns.
   */
  private final Handler mainHandler = new Handler();
  private ServiceConnection audioServiceConnection = new PodcastStreamConnection(this);
  AudioCacheService audioCacheService;
  boolean cacheServiceBound;
  private ServiceConnection cacheServiceConnection = new PodcastCacheConnection4(this);
  boolean contentLoaded = false;
  private Podcast12529$AudioCacheServiceReceiver audioCacheReceiver;
  private Podcast12529$SetRingtoneReceiver ringtoneReceiver;
  private Podcast12529$AudioServiceReceiver audioServiceReceiver;
  private Podcast12529$PlaylistManagerReceiver playlistReceiver;
  private RepeatingTask playlistLoader;
  boolean showingTrackInfo;
  Runnable refreshRunnable;

  public Podcast12529() {
    this.playerMode = PlayMode.STREAM;
    this.toast = null;
    this.bindingInProgress = false;
    this.cacheServiceBinding = false;
    this.ringtoneMenuEnabled = false;
    this.notificationMenuEnabled = false;
    this.alarmMenuEnabled = false;
    // Of the context menu flags only sharing starts enabled, so groups 1 to 3 in
    // onContextItemSelected do nothing until the other flags are set.
    this.shareMenuEnabled = true;
    this.shareActionEnabled = false;
    this.audioServiceBound = false;
    this.cacheServiceBound = false;
    this.contentLoaded = false;
    this.playlistLoader = new RepeatingTask(new PodcastBlinkTask2(this));
    this.refreshRunnable = new PodcastProgressTask2(this);
  }

  /**
   * Builds the share text for one item as the listening_to string around "title (album, artist,
   * date) uri", leaving out absent parts. For example, title "Ep 1", artist "R" and no album or
   * date give "Ep 1 (R) uri". An item with no title gives the URI alone, and a null item gives the
   * format with an empty argument.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if(item != null) {
      text = item.getTitle();
      String statusText;
      if(text != null && text.length() > 0) {
        String album = item.getAlbum();
        String artist = item.getArtist();
        String date = item.getDate();
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if(hasAlbum || hasArtist || hasDate) {
          statusText = text + " (";
          if(hasAlbum) {
            statusText += album;
            if(hasArtist) {
              statusText += ", " + artist;
            }

            if(hasDate) {
              // Dates are parsed with DateParser and formatted by DateUtils as a date only, with
              // abbreviated names.
              statusText += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if(hasArtist) {
            statusText += artist;
            if(hasDate) {
              statusText += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if(hasDate) {
            statusText += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }

          text = statusText + ")";
        }

        if(text.length() > 0) {
          text = text + " ";
        }

        text = text + item.getUri();
      } else {
        statusText = item.getUri();
        if(statusText != null && statusText.length() > 0) {
          text = item.getUri();
        } else {
          text = "";
        }
      }
    }

    text = this.getString(R.string.listening_to, new Object[]{text});
    return text;
  }

  /**
   * Asks SetRingtoneService to use playlist item id as the sound for ringtoneType. Before that it
   * checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid and that the item is not a live stream, and each failed check shows its own toast. The
   * service answers through SetRingtoneReceiver.
   */
  private void setAsRingtone(int id, int ringtoneType) {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem item = null;
        if(this.playlist.isValidIndex(id)) {
          item = this.playlist.getItem(id);
        }

        if(item == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
          boolean isAudio = true;
          if(item.getSource().isLiveStream()) {
            isAudio = false;
            // ringtoneTypeName throws for any type other than the three RingtoneManager constants,
            // and those three are the only ones the context menu passes.
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
          }

          if(isAudio) {
            TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having a phone. Only a device reporting
            // PHONE_TYPE_NONE is refused, and only for the ringtone type; notification and alarm
            // sounds still go ahead on it.
            boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            if(!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
              intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              this.startService(intent);
            }
          }
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
   * milliseconds it may have. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.stream.alquran.Podcast12529.PlaylistManager.action.LOAD", null, this, Podcast12529_PlaylistManager.class);
    intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12529_playlist.json");
    intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Creates the PlaylistAdapter on first use; later calls only swap in the current playlist and,
   * when it is bound, the cache service, so the ListView keeps one adapter.
   */
  private void bindListAdapter(ListView listView) {
    if(listView != null) {
      if(this.getListAdapter() == null) {
        PlaylistAdapter playlistListAdapter = new PlaylistAdapter(this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12529);
        this.setListAdapter(playlistListAdapter);
      } else {
        PlaylistAdapter playlistListAdapter = (PlaylistAdapter)this.getListAdapter();
        if(playlistListAdapter != null) {
          playlistListAdapter.setPlaylist(this.playlist);
          if(this.audioCacheService != null) {
            playlistListAdapter.setStatusSource(this.audioCacheService);
          }
        }
      }

      // Restores the scroll position that savePlaybackPosition wrote; with no saved values the
      // list goes to row 0 at offset 0.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      int topIndex = 0;
      int topOffset = 0;
      if(prefs != null) {
        topIndex = prefs.getInt("listIndex", 0);
        topOffset = prefs.getInt("listTop", 0);
        this.getListView().setSelectionFromTop(topIndex, topOffset);
      }

      if(this.needsPlaylistSync && this.playlist != null && this.audioService != null) {
        boolean match = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Operator precedence makes this "stopped, or paused on another playlist". A service
        // paused on this same playlist is left alone, while a stopped one starts track 0 even if
        // it held this playlist.
        if(this.audioService.isStopped() || this.audioService.isPaused() && !match) {
          this.playTrack(0);
        }

        this.needsPlaylistSync = false;
      }

    }
  }

  /**
   * Static entry point, so the receivers, which are separate classes, can reach the private
   * bindListAdapter.
   */
  static void refreshList(Podcast12529 podcast, ListView listView) {
    podcast.bindListAdapter(listView);
  }

  /**
   * Applies repeatMode to the service and the playlist, and stores its name under REPEAT_MODE,
   * where the repeat toggle in onClick reads it back. It shows message when that is non-empty. A
   * single Toast is kept and its text replaced, so quick taps update one toast instead of creating
   * new ones.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if(this.playlist != null) {
      this.playlist.setRepeatMode(repeatMode);
    }

    SharedPreferences settings = this.getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
    if(settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the next tap on the repeat toggle reads the new value.
        editor.commit();
      }
    }

    if(message != null && message.length() > 0 && message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * Stores the text for the bundle and shows it in the title view. The view is looked up on demand
   * and cached; playTrack and onStop clear the cache so the next call finds the view again.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }

  }

  /**
   * Static entry point for AudioServiceReceiver, which has no access to the private setTrackTitle.
   */
  static void showStatusText(Podcast12529 podcast, String text) {
    podcast.setTrackTitle(text);
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and a file exists at the path
   * the cache service gives for that URI.
   */
  static boolean isDownloaded(Podcast12529 podcast, String uri) {
    return podcast.audioCacheService != null && uri != null && uri.length() > 0 && new File(podcast.audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Makes trackIndex current, hands the playlist to the service and sends the play action for that
   * index. The item is read through the list adapter, so an adapter must already be set. Without a
   * bound service only the current index changes. If the service is bound but not yet marked as
   * bound, the play intent is also used to bind it.
   */
  final void playTrack(int trackIndex) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    ListAdapter listAdapter = this.getListAdapter();
    AudioItem item = (AudioItem)listAdapter.getItem(trackIndex);
    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.refresh();
      this.audioService.setActive(true);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
      if(this.audioCacheService != null) {
        int userSeekPosition = this.audioCacheService.getInt(item.getUri());
        // Only stored positions of 0 or more are sent as SEEK_TO; rewinding from the context menu
        // stores 0 for the URI.
        if(userSeekPosition >= 0) {
          intent.putExtra("com.stream.alquran.extra.SEEK_TO", userSeekPosition);
        }
      }

      this.startService(intent);
      this.trackTitleView = null;
      if(!this.audioServiceBound) {
        this.bindingInProgress = true;
        this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }

    }
  }

  // Hands the loaded playlist to the audio service, keeping the track the service is on
  static void syncServicePlaylist(Podcast12529 podcast, Playlist playlist) {
    // Nothing happens without a bound service or a playlist; when the service holds no playlist
    // yet, the new one is simply handed over.
    if(podcast.audioService != null && playlist != null) {
      Playlist servicePlaylist = podcast.audioService.getPlaylist();
      if(servicePlaylist != null) {
        // When sameAs holds, only the repeat mode is copied before the hand-over. When
        // isSamePlaylist also fails, the service keeps its own playlist and the method returns.
        if(!servicePlaylist.sameAs(podcast.playlist)) {
          if(!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }

          // The service's own index is kept when its item matches the item the service reports as
          // current. Otherwise the current item is searched in the new playlist with indexOf, then
          // with indexOfUri. For example, a service index of -1 while playing an item found at
          // position 5 of the new playlist makes 5 current there.
          int currentTrackItem = servicePlaylist.getCurrentIndex();
          if(currentTrackItem == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackItem), podcast.audioService.getCurrentItem())) {
            AudioItem nowPlaying = podcast.audioService.getCurrentItem();
            if(nowPlaying != null) {
              currentTrackItem = playlist.indexOf(nowPlaying);
              if(currentTrackItem == -1) {
                currentTrackItem = playlist.indexOfUri(nowPlaying.getUri());
              }
            } else {
              currentTrackItem = -1;
            }
          }

          // An index that is not valid in the new playlist, including -1, leaves that playlist's
          // current index as it was.
          if(playlist.isValidIndex(currentTrackItem)) {
            playlist.setCurrentIndex(currentTrackItem);
          }
        }

        playlist.setRepeatMode(podcast.audioService.getRepeatMode());
      }

      podcast.audioService.setPlaylist(playlist);
      podcast.audioService.refresh();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String ringtoneTypeName = "";
    switch(ringtoneType) {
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
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return ringtoneTypeName;
  }

  /**
   * Has the playlist manager service rebuild the playlist from the track resource arrays. A named
   * skeleton playlist goes into the manager's static slot, and the resource ids travel in the
   * EXPAND intent. The manager saves the result and broadcasts PLAYLIST_EXPANDED or ERROR, and
   * PlaylistManagerReceiver stops the spinner started here. If no skeleton can be built, a toast
   * appears and the list is rebound to the current playlist.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("com.stream.alquran.Podcast12529.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12529_PlaylistManager.class);
    PlaylistExpander playlistExpander = new PlaylistExpander(this);
    Playlist expandedPlaylist = playlistExpander.setName("Podcast12529/podcast_playlist_477679_495624_12529").setExpandMode(ExpandMode.MANUAL).setShuffleMode(this.getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12529_Episode").build();
    if(expandedPlaylist != null) {
      // The slot is filled before startService, so the manager finds this skeleton when it handles
      // the intent.
      Podcast12529_PlaylistManager.setPlaylist(expandedPlaylist);
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12529_track_files);
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12529_track_titles);
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12529_track_descriptions);
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12529_track_types);
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12529_playlist.json");
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      ListView listView = this.getListView();
      this.bindListAdapter(listView);
    }

  }

  /**
   * Supplies the shuffle mode applied to built, loaded and expanded playlists; as written it
   * yields SEQUENTIAL.
   */
  final ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    if(shuffleMode == null) {
      if(this.playlist != null) {
        shuffleMode = this.playlist.getShuffleMode();
      } else if(this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Stores the list scroll position under listIndex and listTop for bindListAdapter, as the first
   * visible row and the pixel top of its view. When a playlist exists it also stores that
   * playlist's state name and current index. It runs from onPause and before a manual refresh.
   */
  private void savePlaybackPosition() {
    int listIndex = this.getListView().getFirstVisiblePosition();
    View listItem = this.getListView().getChildAt(0);
    // With no child views, as for an empty list, the offset is 0.
    int topOffset = listItem == null?0:listItem.getTop();
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putInt("listIndex", listIndex);
        editor.putInt("listTop", topOffset);
        if(this.playlist != null) {
          editor.putString("playerState", this.playlist.getState().name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }

  }

  /**
   * True when the bound service holds a playlist that isSamePlaylist with this screen's. Receivers
   * and the previous and next buttons use it to decide whether the service moves or only the local
   * playlist does.
   */
  final boolean isPlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Builds the share text in order of preference. While the service is active it uses the
   * now-playing text plus the current item's URI. Otherwise it uses describeTrack of the
   * playlist's current item. As a last resort it uses listening_to with the screen title.
   */
  private Intent createShareIntent() {
    String subjectText = "";
    if(this.audioService != null && this.audioService.isActive()) {
      String nowPlayingText = this.audioService.getNowPlayingText();
      // A now-playing text equal to the no_track string is not shared.
      if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
        subjectText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
      }

      // For example, now-playing "Ep 1" with current URI u gives the listening_to text for "Ep 1",
      // a space, then u.
      AudioItem audioItem = this.audioService.getCurrentItem();
      if(audioItem != null) {
        if(subjectText.length() > 0) {
          subjectText = subjectText + " ";
        }

        subjectText = subjectText + audioItem.getUri();
      }
    } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
      AudioItem item = this.playlist.getCurrentItem();
      subjectText = this.describeTrack(item);
    }

    if(subjectText.length() == 0) {
      subjectText = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeIndex)});
    }

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
    return shareIntent;
  }

  /**
   * Shows the indeterminate spinner in the refresh item when the options menu exists; otherwise it
   * sets refreshInProgress so that onCreateOptionsMenu shows the spinner later.
   */
  private void showRefreshProgress() {
    if(this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      this.refreshInProgress = false;
    } else {
      this.refreshInProgress = true;
    }

  }

  /**
   * Clears both the spinner and the pending flag; the playlist receiver calls this when an
   * expansion ends or fails.
   */
  final void hideRefreshProgress() {
    if(this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }

    this.refreshInProgress = false;
  }

  /**
   * Puts the current playlist in the manager's static slot before starting the SAVE action, so the
   * service writes this playlist to the JSON file.
   */
  final void savePlaylist() {
    Intent intent = new Intent("com.stream.alquran.Podcast12529.PlaylistManager.action.SAVE", null, this, Podcast12529_PlaylistManager.class);
    intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12529_playlist.json");
    Podcast12529_PlaylistManager.setPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Binds to AudioService with the START action and player type 2 unless a binding exists or is
   * pending; it sends no play command.
   */
  final void startAudioService() {
    if(!this.audioServiceBound && !this.bindingInProgress) {
      this.bindingInProgress = true;
      Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
      this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }

  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed() {
    ActivityHooks.onBackPressed(this);
    super.onBackPressed();
  }

  public void onClick(View view) {
    if(view != null) {
      int viewId = view.getId();
      if(viewId == R.id.play) {
        // Play needs a bound service; it hands over this playlist and plays its current index, or
        // 0 when there is no playlist.
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.refresh();
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = 0;
          if(this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }

          intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
          this.startService(intent);
        }
      } else if(viewId == R.id.pause) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if(viewId == R.id.stop) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if(viewId == R.id.prev) {
        // When the service plays this playlist it changes track itself; otherwise only the local
        // current index moves and the rows redraw, without starting audio.
        if(this.isPlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.previous();
          BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(viewId == R.id.next) {
        if(this.isPlayingPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.moveToNext(AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(viewId == R.id.indicator_shuffle_box) {
        String message = "";
        ShuffleMode newMode;
        if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          newMode = ShuffleMode.SHUFFLE;
          message = this.getString(R.string.audio_shuffle_is_on);
        } else {
          newMode = ShuffleMode.SEQUENTIAL;
          message = this.getString(R.string.audio_shuffle_is_off);
        }
      } else if(viewId == R.id.indicator_repeat_box) {
        // The stored REPEAT_MODE, OFF when absent, picks the next step of the cycle OFF,
        // ONE_TRACK, ALL_TRACKS, OFF. valueOf throws if the stored text names no RepeatMode
        // constant.
        RepeatMode newMode = RepeatMode.valueOf(this.getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE)
            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
        switch(newMode) {
        case OFF:
          this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }

  }

  /**
   * Runs the context menu action built in onCreateContextMenu. The group id names the action, and
   * the item id carries the list position, to which playlistOffset is added to get the playlist
   * index. An item id of -1, or a group not listed here, goes to the superclass.
   */
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    boolean retval = true;
    int itemPosition = menuItem.getItemId();
    if(itemPosition != -1) {
      itemPosition += this.playlistOffset;
      AudioItem selectedItem = null;
      Intent intent = null;
      BaseAdapter adapter = null;
      int actionChosen = menuItem.getGroupId();
      switch(actionChosen) {
      // Groups 1 to 3 set the item as ringtone, notification or alarm sound, each only when its
      // menu flag is on.
      case 1:
        if(this.ringtoneMenuEnabled) {
          this.setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(this.notificationMenuEnabled) {
          this.setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(this.alarmMenuEnabled) {
          this.setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 4:
        if(this.shareMenuEnabled) {
          if(this.playlist != null) {
            selectedItem = this.playlist.getItem(itemPosition);
            if(selectedItem != null) {
              String shareText = this.describeTrack(selectedItem);
              if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeIndex)});
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if(intent != null) {
            this.startActivity(intent);
          }
        }
        break;
      case 6:
        // Shows the progress dialog; onPrepareDialog then starts loading the info for infoItem.
        if(this.playlist != null) {
          selectedItem = this.playlist.getItem(itemPosition);
          if(selectedItem != null) {
            selectedItem.getSource().isLiveStream();
            this.infoItem = selectedItem;
            this.showDialog(3);
          }
        }
        break;
      case 11:
        // Groups 11 and 12 download a remote item that is not a live stream. They call the bound
        // cache service directly, or else start it with a DOWNLOAD intent. With AUTOPLAY true, the
        // DOWNLOADED broadcast makes AudioCacheServiceReceiver start playback.
        if(this.playlist != null) {
          selectedItem = this.playlist.getItem(itemPosition);
          if(selectedItem != null && selectedItem.isRemote() && !selectedItem.getSource().isLiveStream()) {
            if(this.audioCacheService != null) {
              this.audioCacheService.download(selectedItem.getUri(), false, true);
            } else {
              intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
              intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
              this.startService(intent);
            }
          }
        }
        break;
      case 12:
        if(this.playlist != null) {
          selectedItem = this.playlist.getItem(itemPosition);
          if(selectedItem != null && selectedItem.isRemote() && !selectedItem.getSource().isLiveStream()) {
            if(this.audioCacheService != null) {
              this.audioCacheService.download(selectedItem.getUri(), false, false);
            } else {
              intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
              intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
              this.startService(intent);
            }
          }
        }
        break;
      case 13:
        if(this.playlist != null && this.audioCacheService != null) {
          selectedItem = this.playlist.getItem(itemPosition);
          if(selectedItem != null) {
            this.audioCacheService.cancelDownload(selectedItem.getUri());
          }
        }
        break;
      case 14:
        // Streaming (group 14) and playing a local or cached item (group 15) both go through
        // playTrack.
        this.playTrack(itemPosition);
        break;
      case 15:
        this.playTrack(itemPosition);
        break;
      case 16:
        // Pause and stop act only when the item is the current track of the service's copy of this
        // playlist.
        if(this.audioService != null && this.playlist != null) {
          boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition);
          if(currentTrack) {
            this.audioService.refresh();
            this.audioService.setActive(true);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
        }
        break;
      case 17:
        if(this.audioService != null && this.playlist != null) {
          boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition);
          if(currentTrack) {
            this.audioService.refresh();
            this.audioService.setActive(true);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
        }
        break;
      case 18:
        // Rewind stores position 0 for the item's URI, which playTrack later sends as SEEK_TO. It
        // also seeks the service to 0 when the item is the current track, and then the rows are
        // redrawn.
        if(this.audioService != null && this.playlist != null) {
          boolean needsUpdate = false;
          boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition);
          if(currentTrack) {
            this.audioService.refresh();
            this.audioService.setActive(true);
            this.audioService.seekTo(0);
            if(this.audioCacheService != null) {
              this.audioCacheService.putInt(this.playlist.getUri(itemPosition), 0);
            }
            needsUpdate = true;
          } else if(this.audioCacheService != null) {
            this.audioCacheService.putInt(this.playlist.getUri(itemPosition), 0);
            needsUpdate = true;
          }

          if(needsUpdate) {
            adapter = (BaseAdapter)this.getListAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Delete goes to the cache service directly or through a DELETE intent; the DELETED
        // broadcast then shows a toast when the item is in this playlist.
        if(this.playlist != null) {
          selectedItem = this.playlist.getItem(itemPosition);
          if(selectedItem != null) {
            if(this.audioCacheService != null) {
              this.audioCacheService.deleteFile(selectedItem.getUri());
            } else {
              intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
              this.startService(intent);
            }
          }
        }
        break;
      default:
        retval = super.onContextItemSelected(menuItem);
      }
    } else {
      retval = super.onContextItemSelected(menuItem);
    }

    return retval;
  }

  /**
   * Sets up the layout, action bar and background, then restores dialog, title and refresh state
   * from the bundle. After that it obtains the playlist in one of three ways. It waits for a load
   * or expansion the manager is already running, or asks the manager to load the saved playlist,
   * or builds the playlist from the resource arrays and binds the list at once.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.audio_list);
    if(this.themeIndex == -1) {
      this.themeIndex = ActionBarHelper.getThemeId(this);
    }

    ActionBar actionBar = this.getSupportActionBar();
    if(actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
      ActionBarHelper.applyTheme(this, actionBar, this.themeIndex);
    }

    ListView listView = this.getListView();
    this.registerForContextMenu(listView);
    this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
    if(this.backgroundImage != null) {
      ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast12529_background_image);
    }

    View frostingView = this.findViewById(R.id.background_frosting);
    if(frostingView != null) {
      frostingView.setBackgroundColor(2134061875);
    }

    // True when the bundle carries an item whose info was being fetched, which forces a maximum
    // age of 0 below.
    boolean retrievingTrackInfo = false;
    if(savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      retrievingTrackInfo = this.infoItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.needsPlaylistSync = false;
    // A load or expansion already under way will broadcast its result to PlaylistManagerReceiver,
    // so no new request is made and only the flags and the spinner are restored.
    if(!Podcast12529_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12529_track_types, R.array.Podcast12529_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAgeMillis = 0L;
        // While the info dialog is shown or pending, the maximum age passed is 0; otherwise a
        // saved playlist up to one day old is accepted.
        if(!this.showingTrackInfo && !retrievingTrackInfo) {
          maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        } else {
          maxAgeMillis = 0L;
        }

        this.loadPlaylist(maxAgeMillis);
      } else {
        // A playlist that is not expandable needs no service, because the full track list comes
        // from the four resource arrays.
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        this.playlist = playlistExpander.setName("Podcast12529/podcast_playlist_477679_495624_12529").setTracks(this, R.array.Podcast12529_track_files, R.array.Podcast12529_track_titles, R.array.Podcast12529_track_descriptions, R.array.Podcast12529_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(this.getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12529_Episode").build();
        this.bindListAdapter(listView);
      }
    } else {
      // After recreation these flags already came from the bundle, so they are computed only on a
      // fresh start.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12529_track_types, R.array.Podcast12529_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if(Podcast12529_PlaylistManager.isExpanding(this)) {
        this.showRefreshProgress();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityHooks.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
    ThemeHelper.apply(this);
    WindowManager wmgr = (WindowManager)this.getSystemService(WINDOW_SERVICE);
    Display display = wmgr.getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

  }

  /**
   * Offers only the actions that fit the long-pressed item's cache and playback state. Each
   * entry's group id selects a case in onContextItemSelected, and its item id is the raw list
   * position. Without a bound cache service, only share (when enabled) and track info are offered.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
    int listPosition = contextInfo.position;
    listPosition += this.playlistOffset;
    if(this.playlist != null && this.playlist.isValidIndex(listPosition)) {
      AudioItem item = this.playlist.getItem(listPosition);
      if(item != null) {
        menu.setHeaderTitle(item.getTitle());
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.audioCacheService != null) {
        boolean isCurrentTrack;
        // Remote items that the cache has not loaded get the download, cancel, stream, pause, stop
        // and rewind entries; local or loaded items take the branch below.
        if(item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isLoaded(item.getUri())) {
          if(showDownloadOptions) {
            String audioUri = item.getUri();
            CacheState state;
            // Downloading is offered only when the item is not queued, downloading, downloaded or
            // playing; "download and play" is also hidden while the item streams.
            boolean queueAllowed = this.audioCacheService != null && (state = this.audioCacheService.loadItem(audioUri)) != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
            if(queueAllowed) {
              if(this.audioCacheService.loadItem(item.getUri()) != CacheState.STREAMING) {
                menu.add(11, contextInfo.position, 0, R.string.audio_context_menu_download_and_play);
              }

              menu.add(12, contextInfo.position, 0, R.string.audio_context_menu_download);
            }
          }

          String targetUri = item.getUri();
          if(this.audioCacheService != null && this.audioCacheService.loadItem(targetUri) == CacheState.DOWNLOADING) {
            menu.add(13, contextInfo.position, 0, R.string.audio_context_menu_cancel_download);
          }

          String audioUri = item.getUri();
          boolean isStreamable = false;
          if(this.audioCacheService != null) {
            CacheState audioCacheState = this.audioCacheService.loadItem(audioUri);
            if(audioCacheState != CacheState.STREAMING && audioCacheState != CacheState.DOWNLOADING && audioCacheState != CacheState.DOWNLOADED && audioCacheState != CacheState.PLAYING) {
              isStreamable = true;
            }
          }

          if(isStreamable) {
            menu.add(14, contextInfo.position, 0, R.string.audio_context_menu_stream);
          }

          // isCurrentTrack requires the service to hold this playlist with this position as its
          // current index.
          isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listPosition);
          if(isCurrentTrack && this.audioService.isPlaying()) {
            menu.add(16, contextInfo.position, 0, R.string.audio_context_menu_pause);
          }

          // Stop is offered when the current track plays or is paused, and rewind when its
          // position is past 0. Other items offer rewind only if the cache holds a stored position
          // above 0 for them.
          if(isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            menu.add(17, contextInfo.position, 0, R.string.audio_context_menu_stop);
            if(this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(18, contextInfo.position, 0, R.string.audio_context_menu_rewind);
            }
          } else if(this.audioCacheService.getInt(item.getUri()) > 0) {
            menu.add(18, contextInfo.position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // For local or loaded items the playlist's own PlaybackState decides: play unless this
          // track is playing, pause while playing or preparing, and stop unless stopped.
          isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listPosition);
          PlaybackState state = this.playlist.getState();
          if(!isCurrentTrack || state != PlaybackState.Playing) {
            menu.add(15, contextInfo.position, 0, R.string.audio_context_menu_play);
          }

          if(isCurrentTrack) {
            if(state == PlaybackState.Playing || state == PlaybackState.Preparing) {
              menu.add(16, contextInfo.position, 0, R.string.audio_context_menu_pause);
            }

            if(state != PlaybackState.Stopped) {
              menu.add(17, contextInfo.position, 0, R.string.audio_context_menu_stop);
            }

            if(this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(18, contextInfo.position, 0, R.string.audio_context_menu_rewind);
            }
          } else if(this.audioCacheService.getInt(item.getUri()) > 0) {
            menu.add(18, contextInfo.position, 0, R.string.audio_context_menu_rewind);
          }

          // Delete appears only for items the cache service reports as loaded.
          if(item != null && this.audioCacheService.isLoaded(item.getUri())) {
            menu.add(19, contextInfo.position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      if(this.shareMenuEnabled) {
        menu.add(4, contextInfo.position, 0, R.string.audio_context_menu_share);
      }
      // Track info is offered for every valid index.
      menu.add(6, contextInfo.position, 0, R.string.audio_context_menu_get_track_info);
    }

  }

  /**
   * Creates dialogs by id: 0 is the about box, 2 the track info dialog and 3 an indeterminate
   * progress dialog while info loads; 1 and other ids go to the superclass.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
    case 0:
      dialog = AboutDialog.createAboutDialog(this);
      break;
    case 1:
    default:
      dialog = super.onCreateDialog(id);
      break;
    case 2:
      // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach its
      // fields and its scroll view.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DismissFlagClickListener2(this)).setOnCancelListener(new DismissFlagCancelListener2(this)).create();
      break;
    case 3:
      ProgressDialog loadingDialog = new ProgressDialog(this);
      loadingDialog.setMessage(this.getString(R.string.getting_track_info));
      loadingDialog.setIndeterminate(true);
      loadingDialog.setOnCancelListener(new CancelTaskDialogListener(this));
      dialog = loadingDialog;
    }

    return dialog;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if(this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        if(shareActionProvider != null) {
          // The provider gets the share intent as it stands when the menu is built;
          // PlaylistManagerReceiver calls invalidateOptionsMenu after a new playlist arrives,
          // which rebuilds the menu.
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          Intent shareIntent = this.createShareIntent();
          shareActionProvider.setShareIntent(shareIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    ActionBarHelper.addCommonItems(inflater, menu, true);
    // The refresh item is kept only while needRefreshAction is set, and a spinner requested before
    // the menu existed is started now.
    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.refreshInProgress) {
        this.showRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Cancels a running info task and drops the service, item and background image references,
   * clearing the image view's drawables first.
   */
  protected void onDestroy() {
    ActivityHooks.onDestroy(this);
    super.onDestroy();
    if(this.infoLoadTask != null) {
      this.infoLoadTask.cancel(true);
      this.infoLoadTask = null;
    }

    this.infoItem = null;
    this.audioService = null;
    if(this.backgroundImage != null) {
      this.backgroundImage.setImageDrawable(null);
      this.backgroundImage.setBackgroundDrawable(null);
      this.backgroundImage = null;
    }

  }

  /**
   * Opens Podcast12529_Episode for the tapped track, passing its playlist index and handing the
   * playlist over through the manager's static slot. FLAG_ACTIVITY_CLEAR_TOP clears activities
   * above an existing episode screen instead of stacking another one.
   */
  protected void onListItemClick(ListView lv, View v, int position, long id) {
    int arrayPos = position + this.playlistOffset;
    if(arrayPos >= 0) {
      Intent episodeView = new Intent(this, Podcast12529_Episode.class);
      episodeView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      episodeView.putExtra("TRACK_INDEX", arrayPos);
      Podcast12529_PlaylistManager.setPlaylist(this.playlist);
      ActivityStarter starter = new ActivityStarter(this, episodeView);
      ActivityHooks.launch(this, starter);
    }

    super.onListItemClick(lv, v, position, id);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    int handled = 0;
    switch(item.getItemId()) {
    case R.id.share:
      Intent shareIntent = this.createShareIntent();
      this.startActivity(shareIntent);
      handled = 1;
      break;
    case R.id.refresh:
      // The scroll position is saved first, so the rebuilt list can return to it in
      // bindListAdapter.
      this.savePlaybackPosition();
      this.expandPlaylist();
      handled = 1;
      break;
    case R.id.stop:
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }

      handled = 1;
      break;
    case R.id.goto_current_track:
      if(this.playlist != null && this.audioService != null) {
        boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentTrackIndex = this.playlist.getCurrentIndex();
        // Needs the service to play this playlist and a current index to exist; otherwise a toast
        // says there is no current track.
        if(isPlayingTrack && currentTrackIndex != -1) {
          Intent fileViewIntent = new Intent(this, Podcast12529_Episode.class);
          fileViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          fileViewIntent.putExtra("TRACK_INDEX", currentTrackIndex);
          Podcast12529_PlaylistManager.setPlaylist(this.playlist);
          this.startActivity(fileViewIntent);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }

      handled = 1;
      break;
    case R.id.preferences:
      this.startActivity(new Intent(this, PodcastPreferences.class));
      handled = 1;
      break;
    case R.id.shuffle_mode_on:
      ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
      break;
    case R.id.shuffle_mode_off:
      shuffleMode = ShuffleMode.SEQUENTIAL;
      break;
    case R.id.repeat_mode_off:
      // Repeat items act only when a playlist exists, and they pass no message, so no toast
      // appears.
      if(this.playlist != null) {
        this.setRepeatMode(RepeatMode.OFF, null);
        handled = 1;
      }
      break;
    case R.id.repeat_mode_single:
      if(this.playlist != null) {
        this.setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = 1;
      }
      break;
    case R.id.repeat_mode_all:
      if(this.playlist != null) {
        this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = 1;
      }
    }

    // A non-zero handled means handled here; otherwise ActionBarHelper, then super, get the item.
    return handled != 0 || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list scroll position on every pause, so a return to the screen or its recreation
   * restores it.
   */
  protected void onPause() {
    ActivityHooks.onPause(this);
    super.onPause();
    this.savePlaybackPosition();
    this.retainingConfig = false;
  }

  /**
   * For dialog 2, fills the track info dialog from the trackInfo fields; for dialog 3, starts
   * loading the info behind the progress dialog.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleView != null) {
          if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleView.setText(this.trackInfoTitle);
          } else {
            titleView.setText(this.getString(R.string.track_has_no_title));
          }
        }

        // Each section (artist, album, year, shoutcast, description) shows its heading, line and
        // text only when its value is non-empty, and hides all three otherwise.
        View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
        View lineView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(R.id.album_heading);
        lineView = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(R.id.year_heading);
        lineView = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(R.id.description_heading);
        lineView = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // The scroll task is posted to the scroll view, so it runs after this method
              // returns.
              ScrollToPositionTask4 scrollTask = new ScrollToPositionTask4(this, scrollView);
              scrollView.post(scrollTask);
            }
          }
        } else {
          if(headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      AudioItem audioItem = this.infoItem;
      if(audioItem != null) {
        // Live streams get their info from a ProgressTask given the stream URI; other items use a
        // metadata task with PodcastMetadataCallback2.
        if(audioItem.getSource().isLiveStream()) {
          this.infoItem = audioItem;
          StreamInfoCallback4 streamInfoCallback = new StreamInfoCallback4(this, audioItem);
          ProgressTask progressTask = new ProgressTask(streamInfoCallback);
          this.infoLoadTask = progressTask;
          progressTask.execute(new String[]{audioItem.getUri()});
        } else {
          this.infoItem = audioItem;
          PodcastMetadataCallback2 metadataCallback = new PodcastMetadataCallback2(this, audioItem);
          if(audioItem.isAsset()) {
            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataCallback);
            this.infoLoadTask = metadataLoadTask;

            try {
              String assetPath = audioItem.getUri();
              // Asset URIs are relative to the playlist folder: folder "audio" and URI "a.mp3"
              // open "audio/a.mp3", and with no folder the URI is opened as it is.
              String audioFolder = this.playlist != null ? this.playlist.getFolder() : null;
              if(audioFolder != null && !"".equals(audioFolder)) {
                assetPath = audioFolder + "/" + assetPath;
              }

              metadataLoadTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
            } catch (IOException e) {
              // If the asset cannot be opened, the pending task and item are cleared and
              // ShowTrackInfoTask is posted for the item.
              e.printStackTrace();
              this.infoLoadTask = null;
              this.infoItem = null;
              if(this.mainHandler != null) {
                ShowTrackInfoTask showInfoTask = new ShowTrackInfoTask(this, audioItem);
                this.mainHandler.post(showInfoTask);
              }
            }
          } else {
            MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
            this.infoLoadTask = metadataLoader;
            metadataLoader.execute(new String[]{audioItem.getUri()});
          }
        }
      } else if(this.mainHandler != null) {
        // With no item to describe, TrackInfoErrorTask2 is posted instead.
        TrackInfoErrorTask2 errorTask = new TrackInfoErrorTask2(this);
        this.mainHandler.post(errorTask);
      }
    }

  }

  /**
   * Shows the go-to-current-track item only when the service plays this playlist and the playlist
   * has a current index.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean isPlaylistTrackPlaying = false;
    MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
    if(gotoCurrentTrack != null) {
      if(this.playlist != null && this.audioService != null) {
        isPlaylistTrackPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentTrackIndex = this.playlist.getCurrentIndex();
        gotoCurrentTrack.setVisible(isPlaylistTrackPlaying && currentTrackIndex != -1);
      } else {
        gotoCurrentTrack.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * When the screen comes back, an expandable playlist is refreshed according to the status the
   * manager last recorded. EXPANDED triggers a new expansion, and SAVED triggers a load accepting
   * one day of age. Other statuses do nothing.
   */
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      ActivityHooks.onRestart();
      PlaylistStatus status = Podcast12529_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        this.loadPlaylist(maxAgeMillis);
      }
    }

  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept until onResume applies it to the list.
    this.savedListState = savedInstanceState.getParcelable("listState");
  }

  protected void onResume() {
    super.onResume();
    if(this.savedListState != null) {
      this.getListView().onRestoreInstanceState(this.savedListState);
      this.savedListState = null;
    }

    ActivityHooks.onResume(this);
  }

  public Object onRetainNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back, plus the list state that onRestoreInstanceState
   * picks up.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    this.savedListState = this.getListView().onSaveInstanceState();
    outState.putParcelable("listState", this.savedListState);
    if(this.infoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.infoItem);
    }

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The dialog's scroll offset is captured only while the dialog is shown; otherwise no
    // TrackInfoScrollY is written, and onCreate falls back to 0.
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString(STATUS_TEXT, this.statusText);
  }

  /**
   * Reads the play mode, binds AudioService and AudioCacheService, and registers the four
   * receivers. Each receiver is created only while its field is null, and onStop nulls the fields,
   * so each start after a stop registers each receiver once.
   */
  protected void onStart() {
    super.onStart();
    ActivityHooks.onStart(this);
    ActionBarHelper.updateActionBar(this.getSupportActionBar(), this.themeIndex);
    this.playerMode = PodcastPreferences.getPlayMode(this);
    this.startAudioService();
    // Both flags are checked, so a cache bind still pending from an earlier start is not repeated.
    if(!this.cacheServiceBound && !this.cacheServiceBinding) {
      this.cacheServiceBinding = true;
      Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class);
      this.bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE);
    }

    IntentFilter filter;
    if(this.audioCacheReceiver == null) {
      filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
      filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
      filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new Podcast12529$AudioCacheServiceReceiver(this);
      if(this.audioCacheReceiver != null) {
        this.registerReceiver(this.audioCacheReceiver, filter);
      }
    }

    if(this.audioServiceReceiver == null) {
      filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
      filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
      filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
      filter.addAction("com.stream.alquran.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Podcast12529$AudioServiceReceiver(this);
      if(this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if(this.ringtoneReceiver == null) {
      filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new Podcast12529$SetRingtoneReceiver(this);
      if(this.ringtoneReceiver != null) {
        this.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if(this.playlistReceiver == null) {
      filter = new IntentFilter("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new Podcast12529$PlaylistManagerReceiver(this);
      if(this.playlistReceiver != null) {
        this.registerReceiver(this.playlistReceiver, filter);
      }
    }

  }

  /**
   * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, and cancels the cache refresh task. It then unbinds both services, unregisters the
   * receivers, drops the cached views and stops the spinner.
   */
  protected void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Podcast12529_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheLoadTask != null) {
      this.cacheLoadTask.cancel(true);
      this.cacheLoadTask = null;
    }

    // The flags are reset so the next onStart binds again.
    if(this.audioServiceBound) {
      this.unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.bindingInProgress = false;
    }

    // The adapter stops reading cache state before the cache service is unbound just below.
    PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
    if(adapter != null) {
      adapter.setStatusSource(null);
    }

    if(this.cacheServiceBound) {
      this.unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.cacheServiceBinding = false;
    }

    if(this.audioCacheReceiver != null) {
      this.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }

    if(this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshProgress();
    ActivityHooks.onStop(this);
  }

  protected void onUserLeaveHint() {
  }
}
