/*
 * Shows one podcast's episode list and drives playback, downloading and track details for it.
 * onStart binds AudioService for playback and AudioCacheService for downloads and resume offsets,
 * and registers four broadcast receivers. onStop undoes all of this, so code that touches
 * audioService or audioCacheService must cope with them being null outside that window. The
 * playlist comes either from the playlist manager service, which loads a saved JSON file or
 * expands the bundled track arrays and reports back by broadcast, or, when the tracks are not
 * expandable, straight from those arrays in onCreate. Context-menu and button handlers then send
 * intents to the services, and the track-info dialogs fetch metadata for a chosen item.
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

public class Podcast12527 extends SherlockListActivity
   implements View.OnClickListener
{
   /**
    * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_ABOUT = 0;
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   
   /**
    * Static, so it applies to every instance; when false the context menu offers no download
    * entries.
    */
   static boolean allowDownloadAndPlay = true;
   
   /**
    * -1 means not yet resolved; onCreate asks ActionBarHelper once, and the value then styles the
    * action bar and titles the share text.
    */
   int themeId = -1;
   
   /**
    * The list shown on screen; the playlist receiver replaces it when the manager finishes, and it
    * is handed to the audio service whenever playback starts from here.
    */
   Playlist playlist;
   
   CacheManager cacheManager;
   private Podcast12527$AudioCacheServiceReceiver cacheReceiver;
   /**
    * Checked by onStop, which unbinds the cache connection only when this is set.
    */
   boolean cacheBound;
   /**
    * Marks a cache bind request already sent so onStart does not send a second one; onStop clears
    * it.
    */
   private boolean cacheBinding;
   private ServiceConnection cacheConnection;
   /**
    * Null until the cache connection delivers the service and again after onStop; code here tests
    * it before use and falls back to intents where it must.
    */
   AudioCacheService audioCacheService;

   private Podcast12527$AudioServiceReceiver audioServiceReceiver;
   private PlayMode playMode = PlayMode.STREAM;
   /**
    * One toast reused by setRepeatMode, so quick repeated taps replace its text instead of
    * stacking toasts.
    */
   private Toast toast = null;
   
   /**
    * True while the track-info dialog shows its results; saved across rotation so onPrepareDialog
    * can fill the fields again.
    */
   boolean showingTrackInfo;
   /**
    * When set, bindListAdapter starts track 0 if the service is stopped, or paused on another
    * playlist; it is cleared after one check, and onCreate resets it to false.
    */
   boolean pendingPlaybackSync;
   
   /**
    * Metadata strings shown by the track-info dialog; onPrepareDialog hides the heading, line and
    * text of each one that is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   
   /**
    * The item whose info is being fetched; saved as a Parcelable so that a rotation during the
    * fetch can pick it up again.
    */
   AudioItem trackInfoItem;
   /**
    * The running metadata or stream-info task; onDestroy cancels it.
    */
   Loadable trackInfoTask;
   /**
    * Scroll offset of the dialog's scroll area, saved while the dialog shows and restored from the
    * bundle.
    */
   int trackInfoScrollY;
   
   /**
    * Whether the refresh action belongs in the options menu; set for expandable playlists.
    */
   private boolean needsRefresh;
   /**
    * Records that a spinner was asked for before the refresh item existed, so onCreateOptionsMenu
    * shows it when it builds the menu.
    */
   private boolean refreshInProgress;
   private MenuItem refreshMenuItem;
   
   private boolean retainingInstance;
   /**
    * Checked by onStop, which unbinds the playback connection only when this is set.
    */
   boolean audioBound = false;
   /**
    * Marks a playback bind request already sent so bindAudioService does not repeat it; onStop
    * clears it.
    */
   private boolean audioBinding = false;
   
   /**
    * Feature switches checked by the context-menu handlers; with these values the ringtone,
    * notification and alarm actions are off and sharing is on.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareMenu = false;
   
   private Podcast12527$SetRingtoneReceiver ringtoneReceiver;
   private Podcast12527$PlaylistManagerReceiver playlistReceiver;
   
   /**
    * Whether the bundled track arrays must go through the playlist manager rather than being used
    * as they are; it decides between loading, expanding and building the list locally.
    */
   private boolean playlistExpandable;
   
   AudioService audioService;
   private ServiceConnection audioConnection;

   boolean resumeRequested = false;
   
   private ImageView backgroundImageView;
   
   /**
    * Used by onPrepareDialog to post follow-up work to the UI thread, so it runs after the current
    * dialog call returns.
    */
   private final Handler handler = new Handler();
   
   /* package */ StatusRefreshTask cacheLoadTask;

   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;

   private RepeatingTask repeatingTask;
   
   Runnable activityRunnable;
   
   /**
    * List scroll state from onRestoreInstanceState; onResume applies it once and then clears it.
    */
   private Parcelable listState;
   /**
    * Last status line text, kept so it can be saved with the instance and shown again after a
    * rotation.
    */
   private String statusText;
   private TextView trackTitleView;
   SeekBar seekBar;
   TextView timeCurrentView;

   /**
    * Added to list positions to get playlist indices in menus and clicks; with its default of 0,
    * row 5 is playlist item 5.
    */
   private int indexOffset;
   
   private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
   
   /**
    * Creates the service connections and helper runnables up front so onStart can bind at once;
    * receivers stay null until onStart registers them.
    */
   public Podcast12527()
   {
      super();
      ringtoneReceiver = null;
      playlistReceiver = null;
      audioCacheService = null;
      cacheConnection = new CacheConnection(this);
      cacheReceiver = null;
      audioService = null;
      audioConnection = new SecondaryPlaybackConnection(this);
      audioServiceReceiver = null;
      repeatingTask = new RepeatingTask(new PodcastLoadingIndicator(this));
      activityRunnable = new PodcastSeekBarUpdater(this);
   }

   /**
    * Builds the "listening to" text for an item: the title, then a bracketed artist, album and
    * date, each added only if non-empty, then a space and the URI. With title "Ep 1", no artist,
    * album "Talks" and a date, the result inside the format is "Ep 1 (Talks, <abbreviated date>)
    * <uri>". Without a title it falls back to the URI alone, and without an item to an empty
    * string, which still goes through the listening_to format.
    */
   private String describeItem(AudioItem item)
   {
      String result = "";
      boolean hasArtist = false;
      boolean hasAlbum = false;
      boolean hasDate = false;
      if ((item != null) &&
          ((result = item.getTitle()) != null) &&
          (result.length() > 0))
      {
         String artist = item.getArtist();
         String album = item.getAlbum();
         String date = item.getDate();
         hasArtist = ((artist != null) && (artist.length() > 0));
         hasAlbum = ((album != null) && (album.length() > 0));
         hasDate = ((date != null) && (date.length() > 0));
         if (hasArtist || hasAlbum || hasDate)
         {
            result += " (";
            if (hasArtist)
            {
               result += artist;
               if (hasAlbum)
                  result += ", " + album;
               if (hasDate)
                  result += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
            else if (hasAlbum)
            {
               result += album;
               if (hasDate)
                  result += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
            else if (hasDate)
               result += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            result += ")";
         }
         // result begins with a non-empty title here, so the space before the URI is always added.
         if (result.length() > 0)
            result += " ";
         result += item.getUri();
      }
      else if ((item != null) && ((result = item.getUri()) != null) && (result.length() > 0))
         result = item.getUri();
      else
         result = "";
      return getString(R.string.listening_to, result);
   }
   
   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the position
    * is valid, that the item is not a live stream and, for phone ringtones, that the device has
    * telephony; each failure shows its own toast. When every check passes, the item, the playlist
    * folder and the type go to SetRingtoneService, whose reply arrives at the ringtone receiver.
    */
   private void setAsRingtone(int position, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            // An out-of-range position leaves item null and ends in the
            // could-not-get-selected-item toast.
            if (playlist.isValidIndex(position))
               item = playlist.getItem(position);
            if (item != null)
            {
               if (item.getSource().isLiveStream())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
               else
               {
                  boolean isOnPhone = true;
                  TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                  // A null TelephonyManager is treated as a phone; only PHONE_TYPE_NONE marks a
                  // device without calls.
                  if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
                     isOnPhone = false;       
                  // Notification and alarm sounds are still allowed without telephony; only the
                  // ringtone type is refused.
                  if (!isOnPhone && (type == RingtoneManager.TYPE_RINGTONE))
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                     intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * Asks the playlist manager to load the saved playlist file, passing the maximum age in
    * milliseconds; the manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which
    * the receiver calls expandPlaylist.
    */
   private void loadPlaylist(long ageMilliseconds)
   {
      Intent intent = new Intent("com.stream.alquran.Podcast12527.PlaylistManager.action.LOAD", null, this, Podcast12527_PlaylistManager.class);
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12527_playlist.json");
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
      startService(intent);
   }

   /**
    * Creates the list adapter on the first call and afterwards only swaps its playlist and status
    * source, so the list view keeps its adapter across reloads. It then restores the saved first
    * visible row and its top offset. If pendingPlaybackSync is set and both the playlist and the
    * audio service exist, it checks once whether to start track 0.
    */
   void bindListAdapter(ListView listView)
   {
      if (listView != null)
      {
         if (getListAdapter() == null)
            setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12527));
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
               if (audioCacheService != null)
                  adapter.setStatusSource(audioCacheService);
            }
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            int index = preferences.getInt("listIndex", 0);
            int top = preferences.getInt("listTop", 0);
            // Values written by saveListState; the defaults of 0 scroll to the top on a first run.
            getListView().setSelectionFromTop(index, top);
         }
         if (pendingPlaybackSync && (playlist != null) && (audioService != null))
         {
            boolean playingPodcast = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts if the service is stopped, or paused on some other playlist; a pause
            // on this playlist is left alone.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playingPodcast))
               playTrack(0);
            pendingPlaybackSync = false;
         }
      }
   }

   /**
    * Applies a repeat mode to the service and the playlist, whichever exist, and stores its name
    * under REPEAT_MODE in the preferences that the repeat button reads back to choose the next
    * mode. A null or empty message skips the toast, as in the options-menu calls.
    */
   private void setRepeatMode(RepeatMode repeat, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeat);
      if (playlist != null)
         playlist.setRepeatMode(repeat);
      SharedPreferences preferences = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeat.name());
            // commit writes synchronously, so the next tap on the repeat button reads the new
            // mode.
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0))
      {
         if ((message != null) && (message.length() > 0))
         {
            if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Stores the text for state saving and shows it in the title view, which is looked up again
    * when needed because onStop and playTrack drop the reference.
    */
   void setTrackTitle(String status)
   {
      statusText = status;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(status);
   }
   
   // True when the cache service holds a file for the given address that exists on disk.
   boolean isFileCached(String uri)
   {
      // getFilePath maps the address to the cache's local path, and existence on disk is the final
      // test, so a file removed outside the service counts as not cached.
      return ((audioCacheService != null) &&
              (uri != null) &&
              (uri.length() > 0) &&
              new File(audioCacheService.getFilePath(uri)).exists());
   }
   
   /**
    * Marks the position as current, hands this playlist to the audio service and sends its play
    * action with the track index. When the cache service holds an offset of 0 or more for the
    * item, a SEEK_TO extra goes along; a negative value means none. Nothing is sent while the
    * service is unbound. The title view reference is dropped so the next setTrackTitle looks it up
    * again, and a bind starts if the screen is not yet bound.
    */
   final void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);
      // The list row and the playlist index coincide here, and the cast expects the adapter to
      // yield AudioItem values.
      AudioItem item = (AudioItem)getListAdapter().getItem(position);
      if ((item != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.refresh();
         audioService.setActive(true);
         
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
         
         if (audioCacheService != null)
         {
            int resume = audioCacheService.getInt(item.getUri());
            // A stored 0, as the rewind action writes, is still sent and starts the track from the
            // beginning.
            if (resume >= 0)
               intent.putExtra("com.stream.alquran.extra.SEEK_TO", resume);
         }
         startService(intent); 
         
         trackTitleView = null;
         if (!audioBound)
         {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   // Hands a freshly loaded playlist to the audio service, keeping the track it plays if it plays this playlist.
   void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing while the service is unbound or when no list is given.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // When the service's list is not the same as this screen's current one, only a list
            // with the same identity, by isSamePlaylist, takes over; a different playlist returns
            // early and the service is left alone.
            if (!servicePlaylist.sameAs(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;
               // The service's index is trusted only while it still points at the item the service
               // reports as current; otherwise that item is looked up in the new list, first as an
               // item and then by URI. For example, a service on index 4 whose current item is now
               // at index 2 of the new list gives track 2.
               int track = servicePlaylist.getCurrentIndex();
               if ((track == -1) || !AudioItem.isSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))
               {
                  AudioItem playing = audioService.getCurrentItem();
                  if (playing != null)
                  {
                     track = newPlaylist.indexOf(playing);
                     if (track == -1)
                        track = newPlaylist.indexOfUri(playing.getUri());
                  }
                  else
                     track = -1;
               }
               // An index of -1, or one past the new list's end, leaves the new list's current
               // index unchanged.
               if (newPlaylist.isValidIndex(track))
                  newPlaylist.setCurrentIndex(track);
            }
            // Copies the service's player state so the list rows show the right playback state.
            newPlaylist.setPlayerState(audioService.getState());
         }
         // Also reached when the service had no list yet, which then simply adopts the new one.
         audioService.setPlaylist(newPlaylist);
         audioService.refresh();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; any other type throws
    * IllegalArgumentException, so callers must pass one of the three constants.
    */
   private String ringtoneTypeName(int type)
   {
      String result = "";
      switch (type)
      {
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
    * Builds a playlist shell with this podcast's name, manual expand mode, repeat off and the
    * current shuffle mode, publishes it as the manager's current playlist, and asks the manager to
    * expand it from the resource arrays and save it afterwards. The spinner shown here goes away
    * when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. If the builder returns null, a
    * toast appears and the list is bound to whatever playlist the field already holds.
    */
   final void expandPlaylist()
   {
      Intent intent = new Intent("com.stream.alquran.Podcast12527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12527_PlaylistManager.class);
      Playlist playlist = new PlaylistExpander(this)
                                        .setName("Podcast12527/podcast_playlist_477679_495624_12527")
                                        .setExpandMode(ExpandMode.MANUAL)
                                        .setShuffleMode(getShuffleMode())
                                        .setRepeatMode(RepeatMode.OFF)
                                        .setDetailActivity("com.stream.alquran.Podcast12527_Episode")
                                        .build();
      if (playlist != null)
      {
         // Published before the request goes out; the receiver later reads the manager's current
         // playlist back through getCurrentPlaylist.
         Podcast12527_PlaylistManager.setCurrentPlaylist(playlist);
         intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12527_track_files);
         intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12527_track_titles);
         intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12527_track_descriptions);
         intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12527_track_types);
         intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12527_playlist.json");
         intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         showRefreshProgress();
      }
      else
      {
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         bindListAdapter(getListView());
      }
   }
   
   /**
    * The shuffle mode given to new playlists and read by the shuffle button: the starting value is
    * returned unless it is null, and only then are the playlist's mode, the service's mode and
    * finally SEQUENTIAL tried in turn.
    */
   final ShuffleMode getShuffleMode()
   {
      ShuffleMode mode = ShuffleMode.SEQUENTIAL;
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.getShuffleMode();
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }
   
   /**
    * Records the first visible row and its pixel offset, which bindListAdapter reads back, plus
    * the playlist's state name and current index. It runs from onPause and before a refresh so
    * that a reload returns to the same place. An empty list has no child view, which counts as
    * offset 0.
    */
   private void saveListState()
   {
      int listIndex = getListView().getFirstVisiblePosition();
      View view = getListView().getChildAt(0);
      int listTop = (view == null ? 0 : view.getTop());
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", listIndex);
            editor.putInt("listTop", listTop);
            if (playlist != null)
            {
               editor.putString("playerState", playlist.getState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }
   
   /**
    * True when the service is bound and holds a list with the same identity as this screen's; the
    * receivers and the prev and next buttons use it to decide whether an action concerns this
    * list.
    */
   final boolean isPlaylistPlaying()
   {
      boolean result = ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
      return result;
   }

   /**
    * Builds a plain-text send intent. While the service is active, the text is the now-playing
    * name, unless that is the no-track placeholder, followed by the current item's URI. Otherwise
    * the playlist's current item goes through describeItem. Only when the text is still empty does
    * it fall back to "listening to" plus the screen title.
    */
   private Intent buildShareIntent()
   {
      String prompt = "";
      if ((audioService != null) && (audioService.isActive()))
      {
         String stationName = audioService.getNowPlayingText();
         if ((stationName != null) && (stationName.length() > 0) && (!stationName.equals(getString(R.string.no_track))))
            prompt += getString(R.string.listening_to, stationName);
         AudioItem item = audioService.getCurrentItem();
         if (item != null)
         {
            if (prompt.length() > 0)
               prompt += " ";
            prompt += item.getUri();
         }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
         AudioItem current = playlist.getCurrentItem();
         prompt = describeItem(current);
      }
      String chooserTitle;
      if (prompt.length() == 0)
         chooserTitle = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
      else
         chooserTitle = prompt;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
      return shareIntent;
   }

   /**
    * Turns the refresh item into a spinner when it exists. Before the options menu is built it
    * only sets refreshInProgress, and onCreateOptionsMenu later calls back here, which shows the
    * spinner and clears the flag.
    */
   private void showRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         refreshInProgress = false;
      }
      else
         refreshInProgress = true;
   }
   
   /**
    * Restores the plain refresh item and clears the pending flag so a later menu rebuild does not
    * show the spinner again.
    */
   final void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
         refreshMenuItem.setActionView(null);
      refreshInProgress = false;
   }
   
   
   /**
    * Publishes the current playlist to the manager and asks it to write the playlist to the JSON
    * file; onStop calls this unless the manager is already saving or expanding.
    */
   final void savePlaylist()
   {
      Intent intent = new Intent("com.stream.alquran.Podcast12527.PlaylistManager.action.SAVE", null, this, Podcast12527_PlaylistManager.class);
      intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12527_playlist.json");
      Podcast12527_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   /**
    * Sends at most one bind request at a time: audioBinding blocks repeats until onStop resets it.
    * BIND_AUTO_CREATE creates the service if it is not running.
    */
   final void bindAudioService()
   {
      if (!audioBound && !audioBinding)
      {
         audioBinding = true;
         Intent audioIntent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
         audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
         bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      // The app-wide hook runs before the superclass finishes the screen.
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Handles the transport buttons. Play, pause and stop go to the audio service as intents and
    * need it bound. Previous and next go to the service only when it holds this list; otherwise
    * they only move the list's current index and redraw. The repeat box cycles OFF, ONE_TRACK,
    * ALL_TRACKS and back, starting from the mode stored in preferences.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.refresh();
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // With no playlist, index 0 is sent.
               intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
               startService(intent);
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null) 
               {
                  playlist.previous();
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.moveToNext(AdvanceMode.MANUAL);
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle_box)
         {
            ShuffleMode newState;
            String text;
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
               newState = ShuffleMode.SHUFFLE;
               text = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               newState = ShuffleMode.SEQUENTIAL;
               text = getString(R.string.audio_shuffle_is_off);
            }
         }
         else if (id == R.id.indicator_repeat_box)
         {
            // The stored name defaults to OFF, so the first tap on a fresh install turns on
            // ONE_TRACK; a stored name that is not a RepeatMode makes valueOf throw.
            RepeatMode newState = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            switch (newState)
            {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Dispatches context-menu choices. The group id names the action, and the item id carries the
    * list row set by onCreateContextMenu, which becomes a playlist index by adding indexOffset.
    * Download, cancel and delete go to the cache service directly when it is bound, with download
    * and delete otherwise sent as intents to AudioCacheService. Play, pause, stop and rewind go to
    * the audio service. An item id of -1 or an unknown group is passed on to the superclass.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
      boolean handled = false;
      int position = item.getItemId();
      if (position != -1)
      {
         position += indexOffset;
         Intent intent = null;
         switch (item.getGroupId())
         {
            case 1:
               // Groups 1 to 3 act only when the matching feature flag is on.
               if (ringtoneEnabled)
                  setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               if (notificationEnabled)
                  setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               if (alarmEnabled)
                  setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            case 4:
               if (shareEnabled)
               {
                  String chooserTitle = null;
                  if (playlist != null)
                  {
                     AudioItem stationItem = playlist.getItem(position);
                     if (stationItem != null)
                     {
                        String prompt = "";
                        prompt = describeItem(stationItem);
                        if (prompt.length() == 0)
                           chooserTitle = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
                        else
                           chooserTitle = prompt;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  if (intent != null)
                     startActivity(intent);
               }
               break;
            case 6:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {
                     selectedItem.getSource().isLiveStream();
                     trackInfoItem = selectedItem;
                     // onPrepareDialog for this progress dialog starts the actual fetch for
                     // trackInfoItem.
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            case 11:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {
                     // Only remote items that are not live streams are downloaded.
                     if (selectedItem.isRemote() && !selectedItem.getSource().isLiveStream())
                     {
                        if (audioCacheService != null)
                           audioCacheService.download(selectedItem.getUri(), false, true);
                        else
                        {
                           // Without a bound cache service the request goes as an intent, and the
                           // cache receiver starts playback once the download reports back with
                           // AUTOPLAY set.
                           intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
                           intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case 12:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {
                     if (selectedItem.isRemote() && !selectedItem.getSource().isLiveStream())
                     {
                        if (audioCacheService != null)
                           audioCacheService.download(selectedItem.getUri(), false, false);
                        else
                        {
                           intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
                           intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case 13:
               if ((playlist != null) && (audioCacheService != null))
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                     audioCacheService.cancelDownload(selectedItem.getUri());
               }
               break;
            case 14:
               // Groups 14 (stream) and 15 (play) both go through playTrack.
               playTrack(position);
               break;
            case 15:
               playTrack(position);
               break;
            case 16:
               if ((audioService != null) && (playlist != null))
               {
                  // Pause and stop act only on the row that the service is currently on in this
                  // list; other rows are ignored.
                  boolean isCurrentItem = ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            (playlist.isCurrentIndex(position))));
                  if (isCurrentItem)
                  {
                     audioService.refresh();
                     audioService.setActive(true);
                     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  }
               }
               break;
            case 17:
               if ((audioService != null) && (playlist != null))
               {
                  boolean isCurrentItem = ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            (playlist.isCurrentIndex(position))));
                  if (isCurrentItem)
                  {
                     audioService.refresh();
                     audioService.setActive(true);
                     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  }
               }
               break;
            // Rewind: for the current row the service also seeks to 0, and for any row the stored
            // resume offset is reset to 0 when the cache service is bound; the rows are then
            // redrawn.
            case 18:
               if (audioService != null)
               {
                  if (playlist != null)
                  {
                     boolean changed = false;
                     boolean isCurrentItem = ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                               (playlist.isCurrentIndex(position))));
                     if (isCurrentItem)
                     {
                        audioService.refresh();
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                           audioCacheService.putInt(playlist.getUri(position), 0);
                        changed = true;
                     }
                     else if (audioCacheService != null)
                     {
                        audioCacheService.putInt(playlist.getUri(position), 0);
                        changed = true;
                     }
                     if (changed)
                     {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                           adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {          
                     if (audioCacheService != null)
                        audioCacheService.deleteFile(selectedItem.getUri());
                     else
                     {
                        intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
                        startService(intent);
                     }
                  }
               }
               break;
            // Unknown groups return the superclass result at once, so handled is not set.
            default:
               return super.onContextItemSelected(item);
         }
         handled = true;
      }
      if (!handled)
         handled = super.onContextItemSelected(item);
      return handled;
   }

   /**
    * Sets up the layout and action bar, restores track-info and refresh state from the bundle, and
    * then picks where the playlist comes from. When the manager is idle, expandable tracks are
    * loaded from the saved file, with a one-day maximum age or 0 while track info is being
    * restored. Tracks that are not expandable are built at once from the resource arrays and
    * bound. When the manager is already loading or expanding, no new request is sent and only the
    * refresh flags and spinner are set.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);
      if (themeId == -1)
         themeId = ActionBarHelper.getThemeId(this);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
         ActionBarHelper.applyTheme(this, actionBar, themeId);
      }
      ListView listView = getListView();
      registerForContextMenu(listView);
      backgroundImageView = (ImageView)findViewById(R.id.background_image);
      if (backgroundImageView != null)
         ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.podcast12527_background_image);
      View frostingView = findViewById(R.id.background_frosting);
      if (frostingView != null)
         frostingView.setBackgroundColor(2134061875);
      boolean restoringTrackInfo = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // Either a fetch in progress or visible results means the track-info flow is being
         // restored.
         restoringTrackInfo = ((trackInfoItem != null) || showingTrackInfo);
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      pendingPlaybackSync = false;
      if (!Podcast12527_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, 
                                         R.array.Podcast12527_track_types,
                                         R.array.Podcast12527_track_files);
         if (playlistExpandable)
         {
            needsRefresh = true;
            loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else
         {
            playlist = new PlaylistExpander(this)
                                 .setName("Podcast12527/podcast_playlist_477679_495624_12527")
                                 .setTracks(this, 
                                    R.array.Podcast12527_track_files,
                                    R.array.Podcast12527_track_titles, 
                                    R.array.Podcast12527_track_descriptions, 
                                    R.array.Podcast12527_track_types)
                                 .setExpandMode(ExpandMode.MANUAL)
                                 .setShuffleMode(getShuffleMode())
                                 .setRepeatMode(RepeatMode.OFF)
                                 .setDetailActivity("com.stream.alquran.Podcast12527_Episode")
                                 .build();
            bindListAdapter(listView);
         }
      }
      else
      {
         // After a rotation the bundle already restored these flags, so they are worked out again
         // only on a fresh start.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, 
                                            R.array.Podcast12527_track_types, 
                                            R.array.Podcast12527_track_files);
            needsRefresh = playlistExpandable;
         }
         if (Podcast12527_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }
      // The hardware volume keys then adjust the music stream on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
      ThemeHelper.apply(this);
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();
   }

   /**
    * Builds the menu for one track from its cache and playback state. For a remote item not yet in
    * the cache it offers download-and-play and download when the item is not queued, downloading,
    * downloaded or playing, cancel while downloading, stream when idle, and pause, stop and rewind
    * as they apply. For a local or cached item it offers play, pause, stop, rewind and delete.
    * Share, when enabled, and track info are added for every valid row. Each entry carries the raw
    * list row as its item id, which onContextItemSelected offsets again.
    */
   @Override
   public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(contextMenu, view, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      // The offset is applied here only for the lookup; the menu entries still carry
      // info.position.
      int index = info.position + indexOffset;
      if ((playlist != null) && (playlist.isValidIndex(index)))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
            contextMenu.setHeaderTitle(item.getTitle());
         else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         if (audioCacheService != null)
         {
            if ((item != null) && 
                item.isRemote() &&
                !item.isLocal() &&
                !audioCacheService.isLoaded(item.getUri()))
            {
               if (allowDownloadAndPlay)
               {
                  String address = item.getUri();
                  CacheState state;
                  // loadItem returns the item's cache state; download entries appear only while it
                  // is in none of the queued, downloading, downloaded or playing states.
                  boolean canDownload = ((audioCacheService != null) &&
                                         ((state = audioCacheService.loadItem(address)) != CacheState.QUEUED) &&
                                         (state != CacheState.DOWNLOADING) &&
                                         (state != CacheState.DOWNLOADED) &&
                                         (state != CacheState.PLAYING));
                  if (canDownload)
                  {
                     // Download-and-play is held back while the item is streaming; plain download
                     // is still offered.
                     if (audioCacheService.loadItem(item.getUri()) != CacheState.STREAMING)
                        contextMenu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                     contextMenu.add(12, info.position, 0, R.string.audio_context_menu_download);
                  }
               }
               boolean downloading = ((audioCacheService != null) &&
                                       (audioCacheService.loadItem(item.getUri()) == CacheState.DOWNLOADING));
               if (downloading)
                  contextMenu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
               boolean canStream = (audioCacheService != null);
               if (canStream)
               {
                  CacheState state = audioCacheService.loadItem(item.getUri());
                  canStream = ((state != CacheState.STREAMING) &&
                               (state != CacheState.DOWNLOADING) &&
                               (state != CacheState.DOWNLOADED) &&
                               (state != CacheState.PLAYING));
               }
               if (canStream)
               {
                  contextMenu.add(14, info.position, 0, R.string.audio_context_menu_stream);
               }
               boolean isCurrentItem = ((audioService != null) &&
                                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                         (playlist.isCurrentIndex(index))));
               // Pause needs active playback; stop also applies while paused, and rewind then
               // needs a playback position above 0.
               if (isCurrentItem && audioService.isPlaying())
                  contextMenu.add(16, info.position, 0, R.string.audio_context_menu_pause);
               if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
               {
                  contextMenu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                  if ((audioService != null) && (audioService.getPosition() > 0))
                     contextMenu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
               }
               else 
               {
                  // For rows not being played, rewind is offered only if a stored resume offset
                  // above 0 exists.
                  int resume = audioCacheService.getInt(item.getUri());
                  if (resume > 0)
                     contextMenu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
               }
            }
            else
            {
               boolean isCurrentItem = ((audioService != null) &&
                                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                         (playlist.isCurrentIndex(index))));
               // Here the list's own state decides: a current row in Preparing gets play, pause
               // and stop, while Playing leaves out play.
               PlaybackState state = playlist.getState();
               if (!isCurrentItem || (state != PlaybackState.Playing))
                  contextMenu.add(15, info.position, 0, R.string.audio_context_menu_play);
               if (isCurrentItem)
               {
                  if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing))
                     contextMenu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                  if (state != PlaybackState.Stopped)
                     contextMenu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                  if ((audioService != null) && (audioService.getPosition() > 0))
                     contextMenu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
               }
               else 
               {
                  int resume = audioCacheService.getInt(item.getUri());
                  if (resume > 0)
                     contextMenu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
               }
               if (item != null)
               {
                  // Delete appears only for files the cache holds.
                  if (audioCacheService.isLoaded(item.getUri()))
                     contextMenu.add(19, info.position, 0, R.string.audio_context_menu_delete);
               }
            }
         }
         if (shareEnabled)
            contextMenu.add(4, info.position, 0, R.string.audio_context_menu_share);
         contextMenu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
      }
   }

   /**
    * Creates each dialog for its id: the about box, the track-info alert built around an inflated
    * view kept in trackInfoView for onPrepareDialog to fill, and an indeterminate progress dialog
    * that carries its own cancel listener.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case DIALOG_ABOUT:
            dialog = AboutDialog.createAboutDialog(this);
            break;
         case DIALOG_TRACK_INFO:
            {
               trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
               AlertDialog dlg = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new PodcastClickListener(this))
                  .setOnCancelListener(new Podcast12527CancelListener(this))
                  .create();
               dialog = dlg;
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
            {
               ProgressDialog progress = new ProgressDialog(this);
               dialog = progress;
               progress.setMessage(getString(R.string.getting_track_info));
               progress.setIndeterminate(true);
               progress.setOnCancelListener(new ProgressCancelListener(this));
            }
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }
   
   /**
    * Inflates the menu, keeps the share item only when showShareMenu is set, and keeps the refresh
    * item only when needsRefresh is set, storing it so showRefreshProgress can swap in a spinner;
    * a spinner asked for earlier is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      if (showShareMenu)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
            if (shareProvider != null)
            {
               shareProvider.setShareHistoryFileName("share_history.xml");
               shareProvider.setShareIntent(buildShareIntent());
            }
         }
      }
      else
         menu.removeItem(R.id.share);
      ActionBarHelper.addCommonItems(inflater, menu, true);
      if (needsRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress)
            showRefreshProgress();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Cancels any running metadata fetch and drops the service, item and image references; clearing
    * the background drawables lets the background image go with the activity.
    */
   @Override
   protected void onDestroy()
   {
      ActivityHooks.onDestroy(this);
      super.onDestroy();
      AudioService service = audioService;
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      if (backgroundImageView != null)
      {
         backgroundImageView.setImageDrawable(null);
         backgroundImageView.setBackgroundDrawable(null);
         backgroundImageView = null;
      }
   }

   /**
    * Opens the episode screen for the row, passing the index and publishing the playlist through
    * the manager's static slot, since the index alone does not name the list. CLEAR_TOP clears any
    * activities above an episode screen already in the task.
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      int index = position + indexOffset;
      if (index >= 0)
      {
         Intent intent = new Intent(this, Podcast12527_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", index);
         Podcast12527_PlaylistManager.setCurrentPlaylist(playlist);
         ActivityHooks.launch(this, new ActivityStarter(this, intent));
      }
      super.onListItemClick(l, v, position, id);
   }

   /**
    * Handles the options menu; items not handled here go to ActionBarHelper and then to the
    * superclass. Refresh saves the list position before expanding again, so the reload returns to
    * it. The repeat items act only when a playlist exists. Goto-current-track opens the episode
    * screen for the current index when the service holds this list, and shows a toast otherwise.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.preferences:
            {
               Intent intent = new Intent(this, PodcastPreferences.class);
               startActivity(intent);
            }
            handled = true;
            break;
         case R.id.refresh:
            saveListState();
            expandPlaylist();
            handled = true;
            break;
         case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            {
               ShuffleMode newState = ShuffleMode.SHUFFLE;
            }
            break;
         case R.id.shuffle_mode_off:
            {
               ShuffleMode newState = ShuffleMode.SEQUENTIAL;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.goto_current_track:
            if ((playlist != null) && (audioService != null))
            {
               boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()));
               int position = playlist.getCurrentIndex();
               if (isCurrentItem && (position != -1))
               {
                  Intent intent = new Intent(this, Podcast12527_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", position);
                  Podcast12527_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(intent);
               }
               else
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         default:
            break;
      }
      if (!handled)
         handled = ActionBarHelper.handleMenuItem(this, item);
      if (!handled)
         handled = super.onOptionsItemSelected(item);
      return handled;
   }

   @Override
   protected void onPause()
   {
      ActivityHooks.onPause(this);
      super.onPause();
      // The list position is saved on every pause so that bindListAdapter can restore it after a
      // reload or restart.
      saveListState();
      retainingInstance = false;
   }

   /**
    * Refreshes dialogs each time they are shown. For track info it fills the title, or a
    * placeholder when empty, and shows the artist, album, year, Shoutcast and description sections
    * only when non-empty, hiding heading, line and text together. For the progress dialog it
    * starts the fetch: stream info for live streams, MetadataLoadTask on an asset file descriptor
    * for bundled assets, or MetadataLoader on the URI otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo && (trackInfoView != null))
         {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                  textView.setText(trackInfoTitle);
               else
                  textView.setText(getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View underscore = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (underscore != null)
                  underscore.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (underscore != null)
                  underscore.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            underscore = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (underscore != null)
                  underscore.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (underscore != null)
                  underscore.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            underscore = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (underscore != null)
                  underscore.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (underscore != null)
                  underscore.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            underscore = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (underscore != null)
                  underscore.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (underscore != null)
                  underscore.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }                            
            heading = trackInfoView.findViewById(R.id.description_heading);
            underscore = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (underscore != null)
                  underscore.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  // Posted so that it runs after the dialog's current layout work.
                  if (scrollview != null)
                     scrollview.post(new ScrollRunnable(this, scrollview));
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (underscore != null)
                  underscore.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
          }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         if (trackInfoItem != null)
         {
            AudioItem item = trackInfoItem;
            if (item.getSource().isLiveStream())
            {
               trackInfoItem = item;
               SecondaryStreamInfoCallback callback = new SecondaryStreamInfoCallback(this, item);
               trackInfoTask = new ProgressTask(callback);
               ((ProgressTask)trackInfoTask).execute(item.getUri());
            }
            else
            {
               trackInfoItem = item;
               SecondaryMetadataCallback callback = new SecondaryMetadataCallback(this, item);
               if (item.isAsset())
               {
                  trackInfoTask = new MetadataLoadTask(callback);
                  try
                  {
                     String trackAddress = item.getUri();
                     String folder = (playlist != null) ? playlist.getFolder() : null;
                     // With folder "audio" and URI "ep1.mp3" the asset path is "audio/ep1.mp3";
                     // with no folder it is just "ep1.mp3".
                     if ((folder != null) && !"".equals(folder))
                        folder += "/";
                     else
                        folder = "";
                     trackAddress = folder + trackAddress;
                     ((MetadataLoadTask)trackInfoTask).execute(getAssets().openFd(trackAddress));
                  }
                  catch (IOException  e)
                  {
                     // When the asset cannot be opened, the fetch state is cleared and a
                     // TrackInfoUpdateTask for the item is posted instead of a running task.
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                        handler.post(new TrackInfoUpdateTask(this, item));
                  }
               }
               else
               {
                  trackInfoTask = new MetadataLoader(callback);
                  ((MetadataLoader)trackInfoTask).execute(item.getUri());
               }
            }
         }
         else
         {
            // With no item to describe, the follow-up is posted rather than run here, so it runs
            // after this dialog has been prepared.
            if (handler != null)
               handler.post(new NullItemRunnable(this));
         }
      }
   }

   /**
    * Shows goto-current-track only when the service holds this list and the list has a current
    * index.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
      if (gotoMenuItem != null)
      {
         if ((playlist != null) && (audioService != null))
         {
            boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()));
            int position = playlist.getCurrentIndex();
            gotoMenuItem.setVisible(isCurrentItem && (position != -1));
         }
         else
            gotoMenuItem.setVisible(false);
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // For expandable playlists, picks up from the manager's last recorded status: after an
      // expansion the list is expanded again, and after a save it is reloaded with a one-day age;
      // other statuses leave the list as it is.
      if (playlistExpandable)
      {
         ActivityHooks.onRestart();
         PlaylistStatus status = Podcast12527_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      // Held in a field and applied by onResume, which then clears it so it restores only once.
      listState = savedInstanceState.getParcelable("listState");
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
      if (listState != null)
      {
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      ActivityHooks.onResume(this);
   }
   
   @Override
   public Object onRetainNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Saves the list scroll state, the track-info flow (the item being fetched, the visible flag,
    * the scroll offset and the strings) and the refresh flags; onCreate reads the same keys back,
    * so the key names must match on both sides.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Try to save current scroll position/item.
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      if (trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null))
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
            // The offset is written only while the dialog shows; otherwise the key is absent and
            // onCreate falls back to 0.
            trackInfoScrollY = view.getScrollY();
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
      outState.putBoolean("NeedRefreshAction", needsRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds both services and registers the four receivers, each guarded by a flag or null check so
    * that a second start does not register twice. onStop undoes everything here, so broadcasts and
    * service calls reach this screen only between start and stop.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      ActivityHooks.onStart(this);
      ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
      playMode = PodcastPreferences.getPlayMode(this);
      bindAudioService();
      if (!cacheBound && !cacheBinding)
      {
         cacheBinding = true;
         bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
         filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
         filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new Podcast12527$AudioCacheServiceReceiver(this);
         if (cacheReceiver != null)
            registerReceiver(cacheReceiver, filter);
      }
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
         filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
         filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
         filter.addAction("com.stream.alquran.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Podcast12527$AudioServiceReceiver(this);
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, filter);
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast12527$SetRingtoneReceiver(this);
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, filter);
      }
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Podcast12527$PlaylistManagerReceiver(this);
         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, filter);
      }
   }
   
   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
    * the cache status task. It then unbinds both services and unregisters every receiver, setting
    * each field to null so that onStart registers them again. Cached view references are dropped
    * and the spinner is hidden.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      if (playlistExpandable && !Podcast12527_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      if (cacheLoadTask != null)
      {
         cacheLoadTask.cancel(true);
         cacheLoadTask = null;
      }
      if (audioBound)
      {
         unbindService(audioConnection);
         audioBound = false;
         audioBinding = false;
      }      
      // The adapter stops reading cache state before the cache service is unbound below.
      PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
      if (adapter != null)
         adapter.setStatusSource(null);
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBinding = false;
      }
      if (cacheReceiver != null)
      {
         unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
      ActivityHooks.onStop(this);
   }

   @Override
   protected void onUserLeaveHint()
   {
      AudioService service = audioService;
   }
}
