/*
 * Each command goes from onStartCommand to playTrack, pausePlayback or stopPlayback. playTrack
 * stops the old item, records the index in history and opens the new item. Its asynchronous
 * preparation ends in onPrepared, which starts playback once audio focus is granted. onCompletion
 * asks nextIndex for the following track, and PREVIOUS walks back through the same history. Every
 * state change goes through setState, which copies it into the playlist, broadcasts it and keeps
 * the foreground notification in step. One main-thread Handler holds the position updates,
 * live-stream polls and reconnects, and stopPlayer removes them all before another item opens.
 * Screens call setPlaylist and then refresh to hand over a list.
 */
package com.stream.alquran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the items of the playlist handed over with setPlaylist, driven by the command intents the
 * screens start (PLAY, PAUSE, STOP, NEXT, PREVIOUS, PLAY_IF_PAUSED), and reports what it does with
 * the STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
 * A remote item plays from the AudioCacheService file when the cache holds it, otherwise it is
 * streamed; live streams are checked with a status fetch first and then polled for their title.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_PLAY = "com.stream.alquran.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.stream.alquran.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.stream.alquran.audio.action.STOP";
    public static final String ACTION_NEXT = "com.stream.alquran.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.stream.alquran.audio.action.PREVIOUS";
    public static final String ACTION_PLAY_IF_PAUSED = "com.stream.alquran.audio.action.PLAY_IF_PAUSED";

    /**
     * Every broadcast goes out through send, limited to this app's package.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.stream.alquran.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.stream.alquran.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.stream.alquran.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.stream.alquran.broadcast.ERROR";

    /**
     * EXTRA_SEEK_TO and EXTRA_SEEK_POSITION are in milliseconds.
     */
    public static final String EXTRA_TRACK_INDEX = "com.stream.alquran.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "com.stream.alquran.extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = "com.stream.alquran.extra.PLAYER_TYPE";
    public static final String EXTRA_AUDIO_ITEM = "com.stream.alquran.extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = "com.stream.alquran.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.stream.alquran.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.stream.alquran.extra.SEEK_POSITION";
    public static final String EXTRA_FILE = "com.stream.alquran.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.stream.alquran.extra.ERROR_MESSAGE";

    /** How often a live stream's title is polled, with and without a usable network. */
    static final long METADATA_INTERVAL_NETWORK = 20000L;
    static final long METADATA_INTERVAL_NO_NETWORK = 60000L;
    /** Delay before a live stream that gave a title is reconnected. */
    static final long RECONNECT_DELAY_NETWORK = 10000L;
    static final long RECONNECT_DELAY_NO_NETWORK = 30000L;
    /** Delay before a failed live stream is tried again. */
    static final long RETRY_DELAY_NETWORK = 15000L;
    static final long RETRY_DELAY_NO_NETWORK = 60000L;
    /**
     * Retry limits for a failing live stream, counted in retryCount, which playTrack and
     * clearRetries reset to zero.
     */
    static final int MAX_RETRIES_NETWORK = 5;
    static final int MAX_RETRIES_NO_NETWORK = 3;

    /**
     * Period of the POSITION_CHANGED broadcasts while playing, in milliseconds.
     */
    static final long POSITION_UPDATE_INTERVAL = 1000L;
    /**
     * startForeground and notify use one id, so each update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /**
     * The fields without private are shared with the helper runnables and listeners that receive
     * this service.
     */
    AudioItem currentItem;
    AudioItem lastTrack;
    PlaybackState state = PlaybackState.Stopped;
    boolean playbackFailed;
    Handler handler;
    Runnable startRunnable;
    MediaPlayerWrapper player;
    int retryCount;
    AudioCacheService cacheService;
    boolean cacheServiceBound;

    private Playlist playlist;
    /**
     * -1 while no playlist item is current.
     */
    private int trackIndex = -1;
    /**
     * The client's PLAYER_TYPE, sent along in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * active keeps the service alive past its last unbind; see onUnbind.
     */
    private boolean active;
    private boolean cacheEnabled = true;
    /**
     * True only between onPrepared and the next reset, the span in which the player may be
     * started, paused, or asked for position and duration.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean liveStream;
    /**
     * Milliseconds to seek to once preparation ends; getPosition also reports it until then.
     */
    private int pendingSeek;
    /**
     * Set only when a focus loss paused playback, so regaining focus resumes that pause and not
     * one the user made.
     */
    private boolean pausedByFocusLoss;
    /**
     * Whether startForeground has run; it decides between startForeground and notify.
     */
    private boolean foreground;
    private AudioFocusHelper focusHelper;
    private AudioCacheServiceConnection cacheConnection;
    private final ScheduledUpdateRunnable updateRunnable = new ScheduledUpdateRunnable(this);
    private Runnable metadataRunnable;
    private Loadable metadataTask;
    /** Indices played since the order last started over, for shuffle and for PREVIOUS. */
    private final ArrayList<Integer> history = new ArrayList<Integer>();
    private final Random random = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is made here, on the main thread, so every runnable posted to it runs there.
        handler = new Handler();
        player = newPlayer();
        focusHelper = new AudioFocusHelper(this, this);
        currentItem = AudioItem.empty();
        cacheConnection = new AudioCacheServiceConnection(this);
        // cacheService stays null until AudioCacheServiceConnection reports; until then cachedPath
        // finds nothing and remote items stream.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        // Each bind gets a fresh binder that exposes this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A service nobody controls any more and that plays nothing goes away.
        if (!active && !isPlaying() && !isPaused() && !isPreparing()) {
            stopSelf();
        }
        // False means a later bind goes through onBind again, not onRebind.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A restart with a null intent, or a start without an action, does nothing;
            // START_NOT_STICKY asks the system not to recreate the service to deliver one.
            return START_NOT_STICKY;
        }
        readPlayerType(intent);
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the playlist's own current index plays; without SEEK_TO, -1 lets
            // playTrack resume a paused item where it stands.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // true marks a user's request, so in shuffle mode a finished round starts over even
            // without repeat.
            int next = nextIndex(true);
            if (next >= 0) {
                playTrack(next, 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            int previous = previousIndex();
            if (previous >= 0) {
                playTrack(previous, 0);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when the paused item has the URI the caller names; a request naming
            // another track does nothing.
            if (isPaused() && item != null && item.getUri().equals(currentItem.getUri())) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null removes every pending runnable and message, so no update, poll or reconnect reaches
        // the released player.
        handler.removeCallbacksAndMessages(null);
        cancelMetadataCheck();
        if (player != null) {
            player.release();
            player = null;
        }
        focusHelper.abandonFocus();
        if (foreground) {
            stopForeground(true);
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        // The type is kept until an intent carries a new one.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
    }

    // ---- commands --------------------------------------------------------------------------

    /**
     * Plays the item at index of the playlist. The same item paused or prepared resumes (seeking
     * first when seekTo >= 0); any other item stops the current one and starts from seekTo.
     */
    final void playTrack(int index, int seekTo) {
        // An index outside the playlist, or a missing playlist, is ignored.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // With a prepared player, PLAY for the paused current track with seekTo 30000 seeks to 30
        // s and resumes without reopening, and seekTo -1 resumes where it stopped.
        if (index == trackIndex && item.getUri().equals(currentItem.getUri()) && prepared && (isPaused() || isPlaying())) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            resume();
            return;
        }
        stopPlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        // Only consecutive duplicates are skipped: history [2, 5] becomes [2, 5, 7], and a second
        // 7 is not added. previousIndex relies on the last entry being the current track.
        if (history.isEmpty() || history.get(history.size() - 1) != index) {
            history.add(index);
        }
        lastTrack = item;
        currentItem = item;
        retryCount = 0;
        playbackFailed = false;
        // Negative values such as -1 start at 0.
        pendingSeek = seekTo > 0 ? seekTo : 0;
        // The track change is broadcast before opening, so screens learn the new index even if
        // opening fails.
        sendTrackChanged();
        broadcastItemChanged();
        openItem(item);
    }

    private void openItem(AudioItem item) {
        String uri = item.getUri();
        liveStream = false;
        if (item.isStream()) {
            // A live stream is started only once its server answers the status fetch.
            liveStream = true;
            streaming = true;
            setState(PlaybackState.Preparing);
            // Kept in startRunnable, where stopPlayer and scheduleReconnect can remove it once it
            // has been posted.
            startRunnable = new PrepareTrackRunnable(this, uri);
            ProgressTask task = new ProgressTask(new StreamStatusListener(this));
            metadataTask = task;
            // The status result goes to StreamStatusListener; the task is kept in metadataTask so
            // stopPlayer can cancel it.
            task.execute(uri);
        } else if (item.isAsset()) {
            String folder = playlist.getFolder();
            // Folder "audio" and URI "a.mp3" open "audio/a.mp3" from the assets; with no folder
            // the URI is the asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
            try {
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.reset();
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally even when reset or setDataSource throws.
                    afd.close();
                }
                streaming = false;
                startPreparing();
            } catch (IOException e) {
                reportError(getString(R.string.error_accessing_audio_file));
            }
        } else if (item.isRemote()) {
            String cached = cachedPath(uri);
            // A downloaded copy is played before the network address; see setPlayOnLoad.
            prepareTrack(cached != null ? cached : uri);
        } else if (item.isLocal()) {
            prepareTrack(uri);
        } else {
            // Unavailable items stop with an error broadcast.
            reportError(getString(R.string.error_accessing_audio_file));
        }
    }

    /** The file of a downloaded remote item, or null when it has to be streamed. */
    private String cachedPath(String uri) {
        // Needs caching enabled, the bound cache service, and a downloaded entry with a non-empty
        // path.
        if (cacheEnabled && cacheService != null && cacheService.isLoaded(uri)) {
            String path = cacheService.getFilePath(uri);
            if (path != null && path.length() > 0) {
                return path;
            }
        }
        return null;
    }

    /** Opens path (a file path or URL) in a fresh player and prepares it asynchronously. */
    final void prepareTrack(String path) {
        try {
            player.reset();
            player.setDataSource(path);
            // streaming comes from the source itself, so the cached file of a remote item counts
            // as local.
            streaming = player.isRemoteSource();
            startPreparing();
        } catch (IOException e) {
            onPlaybackError();
        } catch (RuntimeException e) {
            // Runtime exceptions from reset or setDataSource are handled the same way as I/O
            // failures.
            onPlaybackError();
        }
    }

    /** Plays path again: the playlist item with that URI if there is one, else the path itself. */
    final void resumeTrack(String path) {
        // A path equal to item 4's URI replays item 4 through playTrack; an unknown non-empty path
        // is opened directly, leaving trackIndex and history as they are.
        int index = playlist != null ? playlist.indexOfUri(path) : -1;
        if (index >= 0) {
            playTrack(index, -1);
        } else if (path != null && path.length() > 0) {
            prepareTrack(path);
        }
    }

    private void startPreparing() {
        // Cleared before prepareAsync so no query or command treats the player as ready until
        // onPrepared.
        prepared = false;
        player.prepareAsync();
        setState(PlaybackState.Preparing);
    }

    final void pausePlayback() {
        if (isPlaying()) {
            player.pause();
            // A user pause clears the focus flag; onFocusLost sets it again after calling this.
            pausedByFocusLoss = false;
            setState(PlaybackState.Paused);
            sendPositionChanged();
        }
    }

    private void resume() {
        // Without focus nothing changes, and the state stays Paused.
        if (prepared && !isPlaying() && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.start();
            setState(PlaybackState.Playing);
            startPositionUpdates();
        }
    }

    final void stopPlayback() {
        stopPlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops and resets the player and every pending callback of the current item. */
    private void stopPlayer() {
        // Cancels every pending callback first so none acts on the reset player; the state is left
        // to the caller.
        handler.removeCallbacks(updateRunnable);
        if (startRunnable != null) {
            handler.removeCallbacks(startRunnable);
        }
        cancelMetadataCheck();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        player.stop();
        player.reset();
        prepared = false;
        streaming = false;
        pausedByFocusLoss = false;
        // Focus is given back here; resume and onPrepared ask for it again.
        focusHelper.abandonFocus();
    }

    /** Releases the player (a live stream that failed); a new one is made for the next start. */
    final void releasePlayer() {
        handler.removeCallbacks(updateRunnable);
        player.release();
        player = newPlayer();
        prepared = false;
        // The state is set directly, so no broadcast and no notification update happen here.
        state = PlaybackState.Stopped;
    }

    private MediaPlayerWrapper newPlayer() {
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        // Each new player gets this service as its prepared, completion and error listener.
        wrapper.preparedListener = this;
        wrapper.completionListener = this;
        wrapper.errorListener = this;
        return wrapper;
    }

    // ---- what follows a track ----------------------------------------------------------------

    /**
     * The index after the current one: in shuffle mode a random track not yet played in this round,
     * a new round starting when all tracks repeat or the user asks (manual); else the next in order,
     * past the last track only when all tracks repeat. Otherwise -1.
     */
    private int nextIndex(boolean manual) {
        if (playlist == null || playlist.size() == 0) {
            return -1;
        }
        int size = playlist.size();
        boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
        // With size 4 and history [0, 2], left holds 1 and 3 to pick from.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ArrayList<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < size; i++) {
                if (!history.contains(i)) {
                    left.add(i);
                }
            }
            // When the round is done, automatic advance stops unless all tracks repeat, while a
            // manual NEXT always starts a new round. The new round leaves out the track just
            // played, except in a one-track list where it is the only choice.
            if (left.isEmpty()) {
                if (!wrap && !manual) {
                    return -1;
                }
                history.clear();
                for (int i = 0; i < size; i++) {
                    if (i != trackIndex || size == 1) {
                        left.add(i);
                    }
                }
            }
            return left.get(random.nextInt(left.size()));
        }
        // In order, size 5 and trackIndex 4 give 0 with ALL_TRACKS and -1 otherwise.
        if (trackIndex + 1 < size) {
            return trackIndex + 1;
        }
        return wrap ? 0 : -1;
    }

    /** The track played before the current one, else the previous one in order (wrapping when all repeat). */
    private int previousIndex() {
        if (playlist == null || playlist.size() == 0) {
            return -1;
        }
        // History [2, 5, 7] with 7 playing drops 7 and 5 and returns 5; playTrack then appends 5
        // again, leaving [2, 5].
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            int previous = history.remove(history.size() - 1);
            // An index no longer in the playlist falls through to the order below.
            if (playlist.isValidIndex(previous)) {
                return previous;
            }
        }
        if (trackIndex > 0) {
            return trackIndex - 1;
        }
        // At the first track with no usable history the result is the last track when all repeat,
        // else -1, and nothing plays.
        return repeatMode == RepeatMode.ALL_TRACKS ? playlist.size() - 1 : -1;
    }

    // ---- MediaPlayer callbacks -------------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek is applied before start so playback begins at the requested point.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        // When focus is denied, the prepared track is left Paused instead of playing.
        if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.start();
            setState(PlaybackState.Playing);
            startPositionUpdates();
        } else {
            setState(PlaybackState.Paused);
        }
        if (liveStream) {
            // A live stream starts its title poll, with a longer interval when no network is
            // available.
            scheduleMetadataCheck(currentItem.getUri(), NetworkUtils.isNetworkAvailable(this)
                    ? METADATA_INTERVAL_NETWORK : METADATA_INTERVAL_NO_NETWORK);
        } else if ((currentItem.getTitle() == null || currentItem.getTitle().length() == 0) && player.dataSource.length() > 0) {
            // A file without a title gets a track-info fetch from the player's source, reported to
            // TrackInfoUpdateListener.
            MetadataLoader loader = new MetadataLoader(new TrackInfoUpdateListener(this));
            metadataTask = loader;
            loader.execute(new String[] {player.dataSource});
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(updateRunnable);
        // ONE_TRACK restarts the same track in place, keeping the index and the history.
        if (repeatMode == RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            player.start();
            sendPositionChanged();
            startPositionUpdates();
            return;
        }
        // false means that at the end of the order without repeat, playback stops.
        int next = nextIndex(false);
        if (next >= 0) {
            playTrack(next, 0);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void onPlaybackError() {
        if (liveStream) {
            // A live stream goes to PlaybackErrorListener's retry path; other items stop with an
            // error.
            new PlaybackErrorListener(this).onRetry(null, currentItem.getTitle());
        } else {
            reportError(getString(R.string.error_accessing_audio_file));
        }
    }

    // ---- audio focus -----------------------------------------------------------------------

    @Override
    public void onFocusGained() {
        if (player != null && prepared) {
            // Restores the full volume after ducking.
            player.setVolume(1.0f, 1.0f);
        }
        if (pausedByFocusLoss && isPaused()) {
            resume();
        }
        pausedByFocusLoss = false;
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            if (isPlaying()) {
                // Ducking lowers the volume to 20 % and keeps playing.
                player.setVolume(0.2f, 0.2f);
            }
        } else if (isPlaying()) {
            pausePlayback();
            // Set after pausePlayback, which clears it.
            pausedByFocusLoss = true;
        }
    }

    // ---- live stream helpers -----------------------------------------------------------------

    final void scheduleMetadataCheck(final String url, long delayMs) {
        // Only one poll is pending at a time.
        cancelMetadataCheck();
        metadataRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the handler; the result goes to TrackChangeListener.
                ProgressTask task = new ProgressTask(new TrackChangeListener(AudioService.this));
                metadataTask = task;
                task.execute(url);
            }
        };
        handler.postDelayed(metadataRunnable, delayMs);
    }

    final void cancelMetadataCheck() {
        if (metadataRunnable != null) {
            handler.removeCallbacks(metadataRunnable);
            metadataRunnable = null;
        }
    }

    final void scheduleReconnect(String url, long delayMs) {
        if (startRunnable != null) {
            handler.removeCallbacks(startRunnable);
        }
        // Replaces any earlier reconnect, so only the latest one is pending; the state shows
        // Preparing while it waits.
        startRunnable = new PrepareTrackRunnable(this, url);
        setState(PlaybackState.Preparing);
        handler.postDelayed(startRunnable, delayMs);
    }

    /** A live stream gave a title, so it works: retries start counting from zero again. */
    final void clearRetries() {
        retryCount = 0;
    }

    /** The track-info fetch of the current item has finished. */
    final void metadataLoaded() {
        metadataTask = null;
    }

    /** Stops playback and tells the screens why. */
    final void reportError(String message) {
        // playbackFailed stays set until the next playTrack.
        playbackFailed = true;
        stopPlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    // ---- position updates and notification -------------------------------------------------

    private void startPositionUpdates() {
        // Removes a pending update first so repeated calls never leave two update chains running;
        // the first position goes out at once.
        handler.removeCallbacks(updateRunnable);
        sendPositionChanged();
        handler.postDelayed(updateRunnable, POSITION_UPDATE_INTERVAL);
    }

    /** Runs every second while playing: reports the position. */
    final void performScheduledUpdate() {
        // Once playback pauses, stops or ends, the chain stops rescheduling itself.
        if (isPlaying()) {
            sendPositionChanged();
            handler.postDelayed(updateRunnable, POSITION_UPDATE_INTERVAL);
        }
    }

    final String getNotificationText() {
        return getNowPlayingText();
    }

    final void updateNotification(String text) {
        // With nothing to show, the service leaves the foreground and removes its notification.
        if (!isPlaying() && !isPaused() && !isPreparing()) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android 8.0 (API 26); earlier versions build the
            // notification without one.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launch activity.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_launcher_icon)
                .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build();
        if (foreground) {
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            // The first notification moves the service to the foreground; later ones only update
            // it.
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
    }

    // ---- broadcasts --------------------------------------------------------------------------

    private void setState(PlaybackState newState) {
        // The order is: the field, the playlist's copy, the STATE_CHANGED broadcast, then the
        // notification, which reads the new state.
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        sendStateChanged();
        updateNotification(getNotificationText());
    }

    private void send(Intent intent) {
        // Limited to this package so only this app's receivers get it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    final void sendStateChanged() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem never gives null here; at the least it gives the empty item.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
    }

    final void sendPositionChanged() {
        sendPositionChanged(getPosition());
    }

    private void sendPositionChanged(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, getCurrentItem().getUri());
        send(intent);
    }

    final void sendTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        send(intent);
    }

    /** The current item (its title) changed: the now-playing text follows it. */
    final void broadcastItemChanged() {
        // Carries no extras.
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    // ---- the playlist and options the screens hand over ------------------------------------

    public final Playlist getPlaylist() {
        return playlist;
    }

    public final void setPlaylist(Playlist newPlaylist) {
        // The previous list is marked Stopped so its screens stop showing playback, and the new
        // one takes the current state. trackIndex and history are untouched until refresh.
        if (playlist != null && playlist != newPlaylist) {
            playlist.setPlayerState(PlaybackState.Stopped);
        }
        if (newPlaylist != null) {
            newPlaylist.setPlayerState(state);
        }
        playlist = newPlaylist;
    }

    /**
     * Applies the playlist handed over with setPlaylist: the current item keeps playing when the
     * new list holds it (by identity, then by URI) and the track index points into the new list.
     */
    public final void refresh() {
        if (playlist == null) {
            trackIndex = -1;
            return;
        }
        // If the playing item is now at position 3 of the new list, trackIndex becomes 3 and
        // history [3]; an item missing from the list stops playback and leaves -1.
        int index = currentItem != null ? playlist.indexOf(currentItem) : -1;
        // The empty item is never matched by URI.
        if (index == -1 && currentItem != null && currentItem != AudioItem.empty()) {
            index = playlist.indexOfUri(currentItem.getUri());
        }
        if (index == -1 && !isStopped()) {
            stopPlayback();
        }
        trackIndex = index;
        history.clear();
        if (index >= 0) {
            history.add(index);
        }
    }

    /** Set by a screen that takes control of playback: the service then outlives its unbinding. */
    public final void setActive(boolean value) {
        active = value;
    }

    /** Whether a downloaded copy of a remote item is played from the cache. */
    public final void setPlayOnLoad(boolean value) {
        cacheEnabled = value;
    }

    public final void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public final RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public final void setShuffleMode(ShuffleMode mode) {
        // Switching mode resets history to the current track, so the new mode's round starts from
        // it.
        if (mode != shuffleMode) {
            history.clear();
            if (trackIndex >= 0) {
                history.add(trackIndex);
            }
        }
        shuffleMode = mode;
    }

    public final ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    // ---- queries -----------------------------------------------------------------------------

    public final PlaybackState getState() {
        return state;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public final boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** The player holds a prepared track, so its duration is known. */
    public final boolean isPrepared() {
        return prepared;
    }

    /** There is a now-playing item (playing, paused or preparing). */
    public final boolean isActive() {
        return !isStopped() && currentItem != null && currentItem != AudioItem.empty();
    }

    public final String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        String title = item.getTitle();
        return title != null && title.length() > 0 ? title : item.getUri();
    }

    public final AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public final String getPlayingUri() {
        return getCurrentItem().getUri();
    }

    public final int getTrackIndex() {
        return trackIndex;
    }

    /** Milliseconds into the current track (the pending start point while it prepares). */
    public final int getPosition() {
        // While a seek to 30000 waits for preparation, 30000 is reported.
        if (prepared && player != null) {
            return player.getCurrentPosition();
        }
        return pendingSeek;
    }

    public final int getDuration() {
        // 0 until prepared.
        return prepared && player != null ? player.getDuration() : 0;
    }

    public final void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
        // The player may still be seeking, so the target is reported.
        sendPositionChanged(ms);
    }

    /** The current item comes over the network (not from a local or cached file). */
    public final boolean isStreaming() {
        // Both this and isPlayingLocalFile are false when stopped.
        return !isStopped() && streaming;
    }

    public final boolean isPlayingLocalFile() {
        return !isStopped() && !streaming;
    }

    /** The PLAYER_TYPE of the client that last started or bound the service. */
    public final int getMode() {
        return playerType;
    }

    public final String getPlaylistId() {
        return playlist != null ? playlist.getId() : "";
    }

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
