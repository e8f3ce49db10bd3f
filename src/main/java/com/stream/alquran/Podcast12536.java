/*
 * Shows a podcast's tracks as a list and drives playback, caching and ringtone assignment for them
 * through Android services. onStart binds the audio and audio-cache services and registers four
 * broadcast receivers, and onStop undoes all of it. The receivers write back into the
 * package-visible fields such as playlist, audioService, progressBar and cacheLoadTask. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Podcast12536_PlaylistManager, whose result broadcasts install it here. Long-pressing a row
 * builds a context menu whose group ids select the action in onContextItemSelected, and track info
 * flows through pendingItem, a background task and two dialogs.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import java.util.Date;

public class Podcast12536 extends SherlockListActivity
        implements View.OnClickListener
{
    /**
     * Shared across instances; while false, onCreateContextMenu offers no download entries.
     */
    static boolean downloadEnabled = true;

    /**
     * Decides, for the "list" screen, whether the action bar shows home-as-up; shared by all
     * instances.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    /**
     * Theme resource id; -1 means unresolved, and onCreate fills it from ActionBarHelper before
     * styling the action bar, and it is later used to read the app title.
     */
    int themeResId = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Current playlist, null until built in onCreate or installed by a manager broadcast; the
     * receivers read and replace it directly, and it is handed to the audio service whenever
     * playback starts.
     */
    Playlist playlist;
    /**
     * Last text passed to showStatus, saved in the instance state so onCreate can show it again
     * after recreation.
     */
    private String statusText;
    /**
     * Cached title view; reset to null in playTrack and onStop so the next showStatus looks it up
     * again.
     */
    private TextView trackTitleView;
    /**
     * Bound playback service or null; cleared in onDestroy, so callers test it before use.
     */
    AudioService audioService;
    /**
     * The bound and binding flags together keep startAudioService and playTrack from issuing a
     * second bindService while one is pending; onStop clears both after unbinding.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private Podcast12536$AudioServiceReceiver audioReceiver;
    private View trackInfoView;
    /**
     * Bound cache service or null; while null, download and delete requests go as intents to
     * AudioCacheService instead of direct calls.
     */
    AudioCacheService cacheService;
    private ImageView backgroundImage;
    /**
     * Same bound/binding pair as for the audio service, guarding the bind in onStart.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private Podcast12536$AudioCacheServiceReceiver cacheReceiver;
    private Podcast12536$SetRingtoneReceiver ringtoneReceiver;
    private Podcast12536$PlaylistManagerReceiver playlistReceiver;
    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Refresh action item, set only when onCreateOptionsMenu keeps it; while null, spinner
     * requests are deferred through refreshInProgress.
     */
    private MenuItem refreshItem;
    /**
     * True while a spinner is wanted but not yet shown; onCreateOptionsMenu shows it once the item
     * exists, and the value is carried across recreation.
     */
    private boolean refreshInProgress;
    /**
     * List scroll state handed from onRestoreInstanceState to onResume, which applies it once and
     * clears it.
     */
    private Parcelable listState;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs expanding; decides whether the
     * playlist is loaded in onCreate, re-read in onRestart and saved in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Package-visible so the audio receiver can update elapsed time and progress; onStop drops
     * progressBar.
     */
    TextView timeCurrentView;
    SeekBar progressBar;
    /**
     * Added to list positions to turn them into playlist indices in the click and context-menu
     * handlers; with an offset of 1, row 0 maps to track 1.
     */
    private int listOffset;

    /**
     * Cleanup task the cache receiver starts when the cache file loads; onStop cancels it.
     */
    CacheCleanupTask2 cacheLoadTask;

    /**
     * Gates for the ringtone, notification and alarm context actions; onContextItemSelected
     * consumes those groups without acting while a gate is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled adds the Share context entry; shareProviderEnabled chooses between an
     * action-bar share provider and removing the share menu item.
     */
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;

    /**
     * Whether the track-info dialog is showing; saved in the instance state and read back in
     * onCreate.
     */
    boolean showingTrackInfo;
    boolean listLoaded = false;

    /**
     * Metadata load started by onPrepareDialog for the loading dialog; onDestroy cancels it.
     */
    Loadable trackTask;
    /**
     * One-shot request consumed by refreshList to start track 0; onCreate resets it to false.
     */
    boolean shouldAutoPlay;

    /**
     * Created with the looper of the thread that constructs the activity; onPrepareDialog posts
     * track-info fallbacks through it.
     */
    private final Handler handler = new Handler();

    CacheManager adapterListener;

    /**
     * Screen rotation recorded in onCreate; -1 until a display is available.
     */
    private int displayRotation = -1;

    /**
     * Asks SetRingtoneService to make the item at a playlist index the ringtone, notification or
     * alarm sound. Checks run in order: external storage mounted, playlist present, index valid,
     * item not a live stream, and, for TYPE_RINGTONE, a phone radio present. Each failed check
     * shows a toast instead; the result arrives later as a SetRingtoneService broadcast.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item =
                    playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.getSource().isLiveStream())
                    {
                        // ringtoneTypeName throws for a type other than the three RingtoneManager
                        // constants, so only those may be passed in.
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                  ringtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager tm =
                            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only a device reporting
                        // PHONE_TYPE_NONE is refused, and only for ringtones, so a Wi-Fi tablet
                        // can still set a notification or alarm sound.
                        boolean isPhone = tm == null ||
                                          tm.getPhoneType() !=
                                          TelephonyManager.PHONE_TYPE_NONE;
                        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent =
                                new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.getFolder());
                            intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     ringtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis
     * through as MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
            new Intent("com.stream.alquran.Podcast12536.PlaylistManager.action.LOAD", null, this,
                       Podcast12536_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12536_playlist.json");
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Installs the playlist in the list, restores the saved scroll position and, when requested,
     * starts playback; nothing happens when listView is null. The adapter is created once with the
     * cache service as its status source. Later calls only swap the playlist in, and set the
     * status source only while the cache service is bound.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, cacheService,
                                                   R.layout.podcast_list_row_podcast12536));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                    if (cacheService != null)
                        playlistAdapter.setStatusSource(cacheService);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // Restores what saveListPosition stored: first visible row and its pixel offset,
                // both defaulting to 0 so a first run starts at the top.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            if (shouldAutoPlay && playlist != null && audioService != null)
            {
                // Auto-play begins at track 0 only if the service is stopped, or paused on a
                // different playlist; a paused session of this same playlist is left alone. The
                // flag is cleared either way, so one request plays at most once.
                boolean changedPlaylist =
                    !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && changedPlaylist))
                {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and playlist. It stores the mode's name under
     * REPEAT_MODE in the SoundBoardActivity preferences, which the repeat toggle in onClick reads
     * back, and shows the message when one is given.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.setRepeatMode(mode);

        SharedPreferences prefs =
            getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // One toast is reused, so quick repeated toggles replace its text instead of
                // queueing several toasts.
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

    private Toast toast = null;

    /**
     * Stores the text for the instance state and shows it in the track title view, looking the
     * view up only when none is cached.
     */
    void showStatus(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service maps it to.
     */
    static boolean cachedFileExists(Podcast12536 podcast, String uri)
    {
        return podcast.cacheService != null && uri != null && uri.length() > 0 &&
               new File(podcast.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playback of a playlist position; nothing is sent when the item or service is null.
     * The playlist's current index moves first, and the item is read from the list adapter at the
     * same position. The service then gets this playlist and is marked active, and a play intent
     * carries the index.
     */
    final void playTrack(int position)
    {
        boolean pl = playlist != null;
        if (pl)
            playlist.setCurrentIndex(position);

        ListAdapter listAdapter = getListAdapter();
        AudioItem item = (AudioItem)listAdapter.getItem(position);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);

            Intent intent =
                new Intent(audioService.getPlayAction(), null, this,
                           audioService.getClass());
            intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
            if (cacheService != null)
            {
                String uri = item.getUri();
                // A saved position of 0 or more from the cache service becomes SEEK_TO, so a
                // partly heard track resumes there; a negative value adds no seek.
                int pos = cacheService.getInt(uri);
                if (pos >= 0)
                    intent.putExtra("com.stream.alquran.extra.SEEK_TO", pos);
            }

            startService(intent);
            // Dropped so the next showStatus finds the title view again.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                // The play intent doubles as the bind intent, so binding targets the service class
                // it names.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the playlist to the audio service, carrying over the service's
     * current track and state when it already plays an equivalent playlist.
     */
    static void syncWithService(Podcast12536 podcast, Playlist playlist)
    {
        if (podcast.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = podcast.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds this activity's playlist object, its index and
                // state are taken as they are. Only a different object describing the same logical
                // playlist needs its current index recovered.
                if (!servicePlaylist.sameAs(podcast.playlist))
                {
                    // A service playing an unrelated playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise that item is searched for in the new playlist,
                    // first as an item and then by URI. Example: the service index is 3 but the
                    // playing item sits at position 5 of the new list, so the index becomes 5.
                    if (index == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(index),
                                             podcast.audioService.getCurrentItem()))
                    {
                        AudioItem item = podcast.audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.getUri());
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.setPlayerState(podcast.audioService.getState());
            }
            // Also reached when the service has no playlist yet, which then simply receives this
            // one.
            podcast.audioService.setPlaylist(playlist);
            podcast.audioService.refresh();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized label for toast messages; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String s;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    /**
     * Starts a rebuild of the playlist by the manager service. A shell playlist is built with the
     * name, manual expand mode, current shuffle, repeat OFF and the episode detail activity, and
     * registered as the manager's current playlist. The EXPAND intent then passes the resource
     * arrays of files, titles, descriptions and types and asks for a save afterwards. The spinner
     * runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    final void expandPlaylist()
    {
        Intent intent =
            new Intent("com.stream.alquran.Podcast12536.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Podcast12536_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist playlist =
            expander.setName("Podcast12536/podcast_playlist_477679_495624_12536").
            setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).
            setRepeatMode(RepeatMode.OFF).setDetailActivity(
                "com.stream.alquran.Podcast12536_Episode").build();
        if (playlist != null)
        {
            Podcast12536_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Podcast12536_track_files);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Podcast12536_track_titles);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Podcast12536_track_descriptions);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Podcast12536_track_types);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12536_playlist.json");
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            // When the builder yields no playlist, the user is told and the list is redrawn with
            // whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Shuffle mode stamped onto playlists built, loaded or expanded here and read by the shuffle
     * toggle.
     */
    final ShuffleMode currentShuffleMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getShuffleMode();
            }
            else
            {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the scroll position as the first visible row plus the pixel top of the first child,
     * e.g. row 12 with top -40 when that row is 40 pixels scrolled off, so setSelectionFromTop can
     * restore it exactly. With no child the top is 0. Playback state and current track are stored
     * alongside when a playlist is held.
     */
    private void saveListPosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    PlaybackState state = playlist.getState();
                    editor.putString("playerState", state.name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    private ServiceConnection audioServiceConnection =
            new StreamServiceConnection(this);

    private ServiceConnection cacheServiceConnection =
            new StreamCacheServiceConnection(this);

    private RepeatingTask progressHelper =
            new RepeatingTask(new StreamIndicatorBlinker(this));

    Runnable positionUpdater = new PositionUpdateRunnable(this);

    /**
     * True only when both service and playlist exist and the service holds the same logical
     * playlist. The audio receiver and the prev/next buttons use it to decide whether service
     * broadcasts and commands concern this screen.
     */
    final boolean isPlayingPlaylist()
    {
        boolean changedPlaylist =
            audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return changedPlaylist;
    }

    /**
     * Builds a plain-text share intent. While the service is active, the text is the listening_to
     * phrase around its now-playing text, followed by the current item's URI; the phrase is
     * skipped when that text equals the no_track string. Otherwise the playlist's current track is
     * described. If nothing was produced, the phrase wraps the app title instead.
     */
    private Intent buildShareIntent()
    {
        String artistAndTitle = "";
        if (audioService != null && audioService.isActive())
        {
            String playlistTitle = audioService.getNowPlayingText();
            if (playlistTitle != null && playlistTitle.length() > 0 &&
                !playlistTitle.equals(getString(R.string.no_track)))
                artistAndTitle = getString(R.string.listening_to, playlistTitle);

            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                // A space separates phrase and URI only when there is a phrase; with no usable
                // now-playing text the share text is the bare URI.
                if (artistAndTitle.length() > 0)
                    artistAndTitle += " ";
                artistAndTitle += item.getUri();
            }
        }
        else
        {
            if (playlist != null)
            {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    artistAndTitle = describeTrack(item);
                }
            }
        }

        if (artistAndTitle.length() == 0)
        {
            String appName = ActionBarHelper.getTitle(this, themeResId);
            artistAndTitle = getString(R.string.listening_to, appName);
        }

        Intent shareIntent =
            new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, artistAndTitle);

        return shareIntent;
    }

    /**
     * Formats an item for sharing and wraps the result in the listening_to format string, even for
     * a null item. A track with no title is shown by its URI alone. A titled track gets a
     * parenthesised list of album, artist and abbreviated date, whichever are present, then the
     * URI. Example: title Ep 1, album A, artist B and no date give Ep 1 (A, B) followed by the
     * URI.
     */
    private String describeTrack(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String track = item.getTitle();
            if (track == null || track.length() <= 0)
            {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0)
                    track = item.getUri();
                else
                    track = "";
            }
            else
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String date = item.getDate();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasAlbum || hasArtist || hasDate)
                {
                    track += " (";

                    if (hasAlbum)
                    {
                        track += album;
                        if (hasArtist)
                            track += ", " + artist;
                        if (hasDate)
                        {
                            // DateParser turns the stored date text into a Date, which DateUtils
                            // formats for the user's locale with abbreviated names.
                            Date dstDate = DateParser.parse(date);
                            track += ", " + DateUtils.formatDateTime(this, dstDate.getTime(),
                                                                     DateUtils.FORMAT_SHOW_DATE |
                                                                     DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            track += artist;
                            if (hasDate)
                            {
                                Date dstDate = DateParser.parse(date);
                                track += ", " + DateUtils.formatDateTime(this, dstDate.getTime(),
                                                                         DateUtils.FORMAT_SHOW_DATE |
                                                                         DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (hasDate)
                            {
                                Date dstDate = DateParser.parse(date);
                                track += DateUtils.formatDateTime(this, dstDate.getTime(),
                                                                  DateUtils.FORMAT_SHOW_DATE |
                                                                  DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    track += ")";
                }

                if (track.length() > 0)
                    track += " ";
                track += item.getUri();
            }
            s = track;
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Puts an indeterminate spinner in the refresh item. When the options menu has not created
     * that item yet, refreshInProgress records the request instead. onCreateOptionsMenu then calls
     * back here once the item exists, which clears the flag.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner and cancels any deferred request, so a later menu creation does not show
     * it again.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        refreshInProgress = false;
    }

    /**
     * Registers the held playlist as the manager's current one and asks the manager service to
     * write it to the JSON file; the result comes back as PLAYLIST_SAVED, which the receiver
     * ignores.
     */
    final void savePlaylist()
    {
        Intent intent =
            new Intent("com.stream.alquran.Podcast12536.PlaylistManager.action.SAVE", null, this,
                       Podcast12536_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12536_playlist.json");
        Podcast12536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the audio service with a START action unless a binding exists or is pending; the
     * binding flag is set before the call, so a second call during the bind does nothing.
     */
    final void startAudioService()
    {
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent =
                new Intent("com.stream.alquran.audio.action.START", null, this,
                           AudioService.class);
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
     * current index, or index 0 without a playlist; pause and stop just send the service's
     * actions. Prev and next go to the service when it holds this playlist. Otherwise they only
     * move the playlist cursor and redraw the list, leaving playback alone.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                   audioService.getClass());
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                   audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                   audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                   audioService.getClass());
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
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                   audioService.getClass());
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
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                ShuffleMode mode = currentShuffleMode();
                ShuffleMode newMode;
                String s;
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    newMode = ShuffleMode.SHUFFLE;
                    s = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = ShuffleMode.SEQUENTIAL;
                    s = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // value setRepeatMode stored, or OFF when nothing is stored. Enum valueOf throws
                // IllegalArgumentException if the stored name matches no constant.
                RepeatMode mode = RepeatMode.valueOf(
                    getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE).
                    getString("REPEAT_MODE", RepeatMode.OFF.name()));
                String s;
                switch (mode)
                {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        s = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, s);
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        s = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, s);
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        s = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, s);
                        break;
                }
            }
        }
    }

    /**
     * Runs the context-menu action chosen for a row. onCreateContextMenu stores the row's list
     * position as the item id and the action as the group id, so the playlist index is rebuilt as
     * id plus listOffset; row 4 with offset 0 acts on index 4. Groups without a case, and items
     * with id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int index = itemId + listOffset;
            switch (item.getGroupId())
            {
            case 1:
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
                // while its gate is on; the menu event is consumed either way.
                if (ringtoneEnabled)
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                handled = true;
                break;

                case 2:
                    if (notificationEnabled)
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled)
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        AudioItem audioItem =
                            null;
                        if (playlist != null)
                        {
                            // Group 4 shares one track using describeTrack's text; a missing
                            // playlist or item is reported by toast and nothing is launched.
                            audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0)
                                {
                                    String appName = ActionBarHelper.getTitle(this, themeResId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent =
                                    new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.getSource().isLiveStream();
                            // Group 6 remembers the item and opens the loading dialog;
                            // onPrepareDialog then starts the metadata task for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Groups 11 and 12 download remote, non-live items. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent is sent. Group 11
                        // sets AUTOPLAY, so the cache receiver starts playback once the file is
                        // downloaded or found in the cache.
                        if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.getSource().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.getSource().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null)
                    {
                        // Group 13 cancels a download, and only through a bound cache service.
                        if (cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:
                    // Groups 14 (stream) and 15 (play) both start the track through playTrack.
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                case 16:
                    {
                        // Groups 16 and 17 pause or stop only when the row is the current track of
                        // the playlist the service holds; for any other row they do nothing.
                        boolean changedTrack = false;
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            boolean isPlaying = playlist.isCurrentIndex(index);
                            changedTrack = isPlaying;
                        }

                        if (changedTrack)
                        {
                            audioService.refresh();
                            audioService.setActive(true);

                            Intent intent =
                                new Intent(audioService.getPauseAction(), null, this,
                                           audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    {
                        boolean changedTrack = false;
                        if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            boolean isPlaying = playlist.isCurrentIndex(index);
                            changedTrack = isPlaying;
                        }

                        if (changedTrack)
                        {
                            audioService.refresh();
                            audioService.setActive(true);

                            Intent intent =
                                new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    {
                        boolean changedTrack = false;
                        if (audioService != null && playlist != null)
                        {
                            boolean changedPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                            // Group 18 rewinds. For the playing track the service seeks to 0 and
                            // the saved position is reset. For another row only the saved position
                            // is reset to 0, so its next playTrack sends SEEK_TO 0. The list is
                            // redrawn when anything changed.
                            if (changedPlaylist && playlist.isCurrentIndex(index))
                            {
                                audioService.refresh();
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    String uri = playlist.getUri(index);
                                    cacheService.putInt(uri, 0);
                                }
                                changedTrack = true;
                            }
                            else if (cacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                cacheService.putInt(uri, 0);
                                changedTrack = true;
                            }
                        }

                        if (changedTrack)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Group 19 deletes the cached file, directly or through a DELETE
                                // intent; the DELETED broadcast then toasts if the URI is in this
                                // playlist.
                                cacheService.deleteFile(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent =
                                    new Intent("com.stream.alquran.AudioCache.action.DELETE",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up theme, background and saved dialog state, then chooses how the playlist arrives. If
     * the manager service is idle, an expandable playlist is loaded from the saved JSON, while a
     * fixed one is built from the resource arrays and shown at once. If the manager is already
     * loading or expanding, its pending broadcast will deliver the playlist, and only the refresh
     * flags and spinner are restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Playlist p;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        if (themeResId == -1)
            themeResId = ActionBarHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeResId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        boolean showTrackInfo = false;
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(),
                                  R.drawable.podcast12536_background_image);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
            backgroundFrosting.setBackgroundColor(0x7f333333);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showTrackInfo = showingTrackInfo;
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A track-info request that was still loading at save time also counts as showing
            // track info here.
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTcast);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                showStatus(statusText);

            // Restores the refresh flags, so a spinner that was running before recreation
            // reappears when the menu is built.
            refreshInProgress =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        shouldAutoPlay = false;

        boolean playlistInProgress =
            Podcast12536_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistInProgress)
        {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Podcast12536_track_types,
                                          R.array.Podcast12536_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // A max age of 0 is passed when track info is showing or pending, and one day
                // otherwise.
                long maxAgeMillis = showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A playlist with no expandable entries is built synchronously from the four
                // resource arrays and needs no manager round trip.
                p = new PlaylistExpander(this).setName("Podcast12536/podcast_playlist_477679_495624_12536").setTracks(
                        this, R.array.Podcast12536_track_files,
                        R.array.Podcast12536_track_titles,
                        R.array.Podcast12536_track_descriptions,
                        R.array.Podcast12536_track_types).
                    setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).
                    setRepeatMode(RepeatMode.OFF).setDetailActivity(
                    "com.stream.alquran.Podcast12536_Episode").build();
                playlist = p;

                refreshList(listView);
            }
        }
        else
        {
            // On a fresh start during a manager operation the flags are computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Podcast12536_track_types,
                                              R.array.Podcast12536_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Podcast12536_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout =
            (LinearLayout)findViewById(R.id.contentLayout);
        ActivityHooks.onCreate(this, contentLayout);

        ThemeHelper.apply(this);

        // The display's rotation at creation is kept in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the row's context menu, using the list position as item id and the action number as
     * group id for onContextItemSelected. Remote items not yet in the cache get download, cancel,
     * stream and playback entries. Local or cached items get play, pause, stop, rewind and delete.
     * Without a bound cache service only share and track info are offered, and rows outside the
     * playlist get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The header and all checks use the offset index, while menu items store the raw position;
        // onContextItemSelected adds the offset back.
        int index = info.position;
        index += listOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                if (item != null && item.isRemote() && !item.isLocal() &&
                    !cacheService.isLoaded(item.getUri()))
                {
                    if (downloadEnabled)
                    {
                        CacheState cacheState;
                        String uri = item.getUri();
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while the item
                        // is streaming.
                        boolean canDownload = cacheService != null &&
                                              ((cacheState =
                                                cacheService.loadItem(uri)) !=
                                               CacheState.QUEUED &&
                                               cacheState !=
                                               CacheState.DOWNLOADING &&
                                               cacheState !=
                                               CacheState.DOWNLOADED &&
                                               cacheState !=
                                               CacheState.PLAYING);
                        if (canDownload)
                        {
                            if (cacheService.loadItem(item.getUri()) != CacheState.STREAMING)
                                menu.add(11, info.position, 0,
                                         R.string.audio_context_menu_download_and_play);
                            menu.add(12, info.position, 0,
                                     R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.getUri();
                    boolean cancelDownload =
                        cacheService != null && cacheService.loadItem(uri) ==
                        CacheState.DOWNLOADING;
                    if (cancelDownload)
                    {
                        menu.add(13, info.position, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }

                    String streamUri = item.getUri();
                    CacheState streamState;
                    // Streaming is offered in any cache state other than streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null &&
                                        ((streamState =
                                          cacheService.loadItem(streamUri)) !=
                                         CacheState.STREAMING &&
                                         streamState !=
                                         CacheState.DOWNLOADING &&
                                         streamState !=
                                         CacheState.DOWNLOADED &&
                                         streamState !=
                                         CacheState.PLAYING);
                    if (canStream)
                    {
                        menu.add(14, info.position, 0,
                                 R.string.audio_context_menu_stream);
                    }

                    // The row is the current track only when the service holds this same playlist
                    // and its cursor is on this index.
                    boolean changedTrack = false;
                    if (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        changedTrack = playlist.isCurrentIndex(index);
                    }

                    if (changedTrack && audioService.isPlaying())
                    {
                        menu.add(16, info.position, 0,
                                 R.string.audio_context_menu_pause);
                    }

                    if (changedTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, info.position, 0,
                                 R.string.audio_context_menu_stop);

                        // Rewind is offered for the current track when the service position is
                        // past 0, and for any other row when the cache service has a saved
                        // position above 0.
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, info.position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int position = cacheService.getInt(item.getUri());
                        if (position > 0)
                        {
                            menu.add(18, info.position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    boolean changedTrack = false;
                    if (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        changedTrack = playlist.isCurrentIndex(index);
                    }

                    // For a local or cached row, Play is hidden only while this row is current and
                    // the playlist state is Playing. Pause shows for Playing or Preparing, and
                    // Stop for anything but Stopped.
                    PlaybackState state = playlist.getState();
                    if (!changedTrack || state != PlaybackState.Playing)
                    {
                        menu.add(15, info.position, 0,
                                 R.string.audio_context_menu_play);
                    }

                    if (changedTrack)
                    {
                        if (state == PlaybackState.Playing ||
                            state == PlaybackState.Preparing)
                        {
                            menu.add(16, info.position, 0,
                                     R.string.audio_context_menu_pause);
                        }

                        if (state != PlaybackState.Stopped)
                        {
                            menu.add(17, info.position, 0,
                                     R.string.audio_context_menu_stop);
                        }

                        if (audioService!=null && audioService.getPosition() > 0)
                        {
                            menu.add(18, info.position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int position = cacheService.getInt(item.getUri());
                        if (position > 0)
                        {
                            menu.add(18, info.position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for items whose file the cache service reports as
                    // loaded.
                    if (item != null && cacheService.isLoaded(item.getUri()))
                    {
                        menu.add(19, info.position, 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
        }
    }

    /**
     * Dialog ids for showDialog: about, track info, and the loading dialog shown while track info
     * is fetched.
     */
    private static final int DIALOG_ABOUT = 0;

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Instance-state keys for the track-info dialog, its fields and scroll offset, the refresh
     * flags and the status text; onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTcast = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates each dialog once per id. The track-info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog can fill it. The loading dialog is indeterminate, with a
     * CancelTrackLoad listener for when the user cancels it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_ABOUT:
                dialog = AboutDialog.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    int resourceId = R.layout.audio_track_info;
                    trackInfoView = factory.inflate(resourceId, null);
                    AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(
                            android.R.string.ok, new ClearFlagOnClick(this)).
                        setOnCancelListener(new ClearFlagOnCancel(this));

                    dialog = builder.create();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    DialogInterface.OnCancelListener listener = new CancelTrackLoad(this);
                    progressDialog.setOnCancelListener(listener);
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item gets a provider with the current share intent only
     * when shareProviderEnabled is set; otherwise it is removed. The refresh item is kept only
     * when needRefreshAction is set, and a deferred spinner request is applied to it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareProviderEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider provider =
                    (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = buildShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonItems(inflater, menu, true);
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running metadata task and drops the pending item, the service reference and the
     * background drawables; unbinding and receiver removal already happen in onStop.
     */
    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        if (trackTask != null)
        {
            trackTask.cancel(true);
            trackTask = null;
        }

        pendingItem = null;

        this.audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped track, passing its playlist index and first
     * registering this playlist as the manager's current one. FLAG_ACTIVITY_CLEAR_TOP brings back
     * an episode screen already in the task instead of stacking another.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = listOffset + position;

        if (index >= 0)
        {
            Intent intent =
                new Intent(this, Podcast12536_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast12536_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new ActivityStarter(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles options items; anything not handled here is offered to ActionBarHelper and then to
     * the superclass.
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
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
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
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshList can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                }
                break;

            // The repeat items act only with a playlist loaded, and they show no message.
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
                // Opens the episode screen for the current track only when the service holds this
                // playlist and it has a current index; otherwise a toast says there is none.
                if (playlist != null && audioService != null)
                {
                    boolean changedPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (changedPlaylist && trackIndex != -1)
                    {
                        Intent intent =
                            new Intent(this, Podcast12536_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast12536_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        return handled ||
               ActionBarHelper.handleMenuItem(this, item) ||
               super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it when the list is next
     * filled.
     */
    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);

        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills dialogs each time they are shown. The track-info dialog shows each field with its
     * heading and rule, or hides all three when the field is empty. The loading dialog starts the
     * metadata task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted, so it runs after the current layout pass has
                            // sized the text.
                            scrollView.post(new ScrollToPosition(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams read metadata from the stream URI, assets are opened through the
                // AssetManager, and anything else is read from its URI; each task reports to a
                // callback holding this activity and the item.
                if (item.getSource().isLiveStream())
                {
                    pendingItem = item;
                    StreamMetadataLoadedCallback callback =
                        new StreamMetadataLoadedCallback(this, item);
                    ProgressTask streamTask = new ProgressTask(callback);
                    trackTask = streamTask;
                    streamTask.execute(new String[] { item.getUri() });
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback9 callback =
                        new TrackInfoCallback9(this, item);
                    if (item.isAsset())
                    {
                        MetadataLoadTask assetTask =
                            new MetadataLoadTask(callback);
                        trackTask = assetTask;
                        try
                        {
                            String assetPath = item.getUri();
                            String folderPath = playlist != null ? playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder: folder audio and
                            // URI a.mp3 give audio/a.mp3, while a null or empty folder leaves the
                            // URI as it is.
                            if (folderPath != null && !"".equals(folderPath))
                                assetPath = folderPath + "/" + assetPath;
                            AssetManager am = getAssets();
                            AssetFileDescriptor afd = am.openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task and pending item are dropped
                            // and ShowTrackInfoTask3 is posted with the item instead.
                            e.printStackTrace();
                            trackTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new ShowTrackInfoTask3(this, item));
                        }
                    }
                    else
                    {
                        MetadataLoader remoteTask = new MetadataLoader(callback);
                        trackTask = remoteTask;
                        remoteTask.execute(new String[] { item.getUri() });
                    }
                }
            }
            else
            {
                // With no pending item, the error runnable is posted instead of starting a task.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable6(this));
            }
        }
    }

    /**
     * Shows Go to current track only when the service holds this playlist and it has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean changedTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(changedTrack && trackIndex != -1);
            }
            else
            {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, re-reads the manager's last status on return. An EXPANDED status
     * triggers another expansion, and a SAVED one reloads the saved file with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            ActivityHooks.onRestart();
            PlaylistStatus status =
                Podcast12536_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Holds the list state until onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and cleared, so a later resume does not jump back to an old position.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    /**
     * Records that state is being retained for a configuration change; the flag is reset to false
     * in onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending track-info item, the dialog fields, the refresh
     * flags and the status text, all read back by onCreate or onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The scroll offset is refreshed and written only while the dialog is showing with
                // its view inflated.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTcast, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services and registers the four broadcast receivers, each only if
     * not already bound or registered, so repeated starts do not duplicate them; onStop reverses
     * every step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityHooks.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateActionBar(actionBar, themeResId);

        // The play mode preference is re-read on each start, so a change made in the preferences
        // screen applies on return.
        streamMode = PodcastPreferences.getPlayMode(this);
        startAudioService();

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent intent =
                new Intent("com.stream.alquran.AudioCache.action.START", null, this,
                           AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast12536$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast12536$AudioServiceReceiver(this);
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast12536$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast12536$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    /**
     * Reverses onStart: saves the playlist when needed, cancels the cleanup task, unbinds both
     * services, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable &&
            !Podcast12536_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheLoadTask != null)
        {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter's status source is cleared before the cache service is unbound, so rows no
        // longer refer to it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
        if (playlistAdapter != null)
            playlistAdapter.setStatusSource(null);

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        progressBar = null;

        // Hiding the spinner also clears refreshInProgress, so a later menu does not show a stale
        // spinner.
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Scroll offset of the track-info text, saved in onSaveInstanceState and restored by onCreate.
     */
    int trackInfoScrollY;

    /**
     * Values shown by the track-info dialog; onPrepareDialog hides any section whose value is null
     * or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose track info is being loaded; set by the context menu and consumed by
     * onPrepareDialog. It is kept across recreation and dropped in onDestroy or when an asset
     * cannot be opened.
     */
    AudioItem pendingItem;
}
