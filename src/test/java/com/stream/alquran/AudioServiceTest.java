/*
 * Drives AudioService the way the screens do, by handing command intents straight to
 * onStartCommand and draining the main looper, then checks its getters and the broadcasts it sent.
 * Each test starts from a three-track playlist of two local files and one remote URL. An
 * AudioCacheService instance is bound in, so cache entries the test writes decide whether the
 * remote track streams or plays a file. Robolectric's ShadowMediaPlayer reports every source as 60
 * seconds long and records each one opened. Advancing the clock past 60 seconds therefore finishes
 * a track, and the last opened source shows what the player read.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by its command intents, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Used both as the third playlist entry and as the cache key in the cache test.
     */
    private static final String REMOTE = "http://localhost/sura.mp3";

    private Application app;
    private AudioCacheService cache;
    private AudioService service;
    /**
     * Every DataSource the shadow player was asked about, in order; the last entry is what the
     * most recent play opened.
     */
    private final List<DataSource> opened = new ArrayList<DataSource>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called for each data source the player opens; 60_000 is the duration in ms and 0 the
        // preparation delay, so prepare completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            opened.add(ds);
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
        // Binding to AudioCacheService returns this cache's binder, so the service under test
        // reads the same instance the tests fill with putString and putBoolean.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent()));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Runs what create() posted before the playlist is set.
        idle(0);
        // Three tracks: two absolute paths of type local and REMOTE of type remote; null is passed
        // for the descriptions.
        Playlist playlist = new PlaylistExpander("Test/playlist", "Test")
                .addTracks(new String[] {"/sdcard/a.mp3", "/sdcard/b.mp3", REMOTE}, new String[] {"A", "B", "C"},
                        null, new String[] {"local", "local", "remote"})
                .build();
        // setPlaylist, refresh and setActive(true) run in this order before any command; STOP
        // later clears the active flag.
        service.setPlaylist(playlist);
        service.refresh();
        service.setActive(true);
    }

    private void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task due by then; 0 runs
        // only what is already due, while 61_000 lets a 60-second track reach completion.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private void send(String action, int index, int seekTo) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // The extras go only with an index of 0 or more, so -1 sends a bare command; the resume
        // step in the first test passes -1 as the seek value.
        if (index >= 0) {
            intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
        }
        // Called directly with flags 0 and start id 1 rather than through startService, then the
        // looper is drained so posted state changes and broadcasts happen before the caller
        // asserts.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /** The last broadcast sent with this action. */
    private Intent last(String action) {
        Intent found = null;
        // Walks all broadcasts and keeps overwriting, so the latest match wins; with no match it
        // returns null and lastState or lastTrack would throw.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    private String lastState() {
        return last("com.stream.alquran.broadcast.STATE_CHANGED").getStringExtra("com.stream.alquran.extra.STATE");
    }

    private int lastTrack() {
        return last("com.stream.alquran.broadcast.TRACK_CHANGED").getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
    }

    @Test
    public void commandsPlayPauseSeekMoveAndStop() {
        // Index 0 with seek 5_000 starts the item at 5 s of its 60 s and sends both TRACK_CHANGED
        // and STATE_CHANGED, the latter carrying player type 2 and the item.
        send(service.getPlayAction(), 0, 5_000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getTrackIndex());
        assertEquals(0, lastTrack());
        Intent state = last("com.stream.alquran.broadcast.STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra("com.stream.alquran.extra.STATE"));
        assertEquals(2, state.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0));
        assertEquals("/sdcard/a.mp3", ((AudioItem) state.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM")).getUri());
        assertEquals("A", service.getNowPlayingText());
        assertEquals(60_000, service.getDuration());
        assertEquals(5_000, service.getPosition());

        send(service.getPauseAction(), -1, 0);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());

        // seekTo is called directly, not by intent, and still broadcasts the new position together
        // with the file it applies to.
        service.seekTo(30_000);
        Intent position = last("com.stream.alquran.broadcast.POSITION_CHANGED");
        assertEquals(30_000, position.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0));
        assertEquals("/sdcard/a.mp3", position.getStringExtra("com.stream.alquran.extra.FILE"));

        // PLAY on the paused track resumes it where it is
        send(service.getPlayAction(), 0, -1);
        assertTrue(service.isPlaying());
        assertEquals(30_000, service.getPosition());

        // NEXT and PREVIOUS carry no index; the service moves one track from its current index and
        // keeps playing.
        send(service.getNextAction(), -1, 0);
        assertEquals(1, service.getTrackIndex());
        assertEquals(1, lastTrack());
        assertEquals("/sdcard/b.mp3", service.getCurrentItem().getUri());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1, 0);
        assertEquals(0, lastTrack());
        assertEquals("A", service.getNowPlayingText());

        send(service.getStopAction(), -1, 0);
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void finishedTrackFollowsRepeatMode() {
        // Each idle(61_000) passes the 60 s duration, so the track completes and the repeat mode
        // picks what follows: OFF advances 0 to 1, then stops after the last track, index 2.
        service.setRepeatMode(RepeatMode.OFF);
        send(service.getPlayAction(), 0, 0);
        idle(61_000);
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());
        send(service.getPlayAction(), 2, 0);
        idle(61_000);
        assertTrue(service.isStopped());

        // ONE_TRACK replays the same index 1 after completion.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1, 0);
        idle(61_000);
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last index 2 to 0 and announces it with TRACK_CHANGED.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2, 0);
        idle(61_000);
        assertEquals(0, service.getTrackIndex());
        assertEquals(0, lastTrack());
        assertTrue(service.isPlaying());
    }

    @Test
    public void remoteItemPlaysFromCacheWhenDownloadedElseStreams() throws Exception {
        // With no cache entry the remote item streams, so the opened source is the URL itself.
        send(service.getPlayAction(), 2, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE), opened.get(opened.size() - 1));

        send(service.getStopAction(), -1, 0);
        // A temp file is registered under the URL as its path with the loaded flag true; the next
        // play opens that path instead of the URL.
        File file = File.createTempFile("sura", ".mp3");
        cache.putString(REMOTE, file.getPath());
        cache.putBoolean(REMOTE, true);
        send(service.getPlayAction(), 2, 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertTrue(service.isPlayingLocalFile());
        assertEquals(DataSource.toDataSource(file.getPath()), opened.get(opened.size() - 1));
        file.delete();
    }

    @Test
    public void bundledAssetPlaysFromThePlaylistFolder() {
        // The single track is a bare name of type asset, in a playlist whose name starts with
        // Podcast12513/; refresh follows setPlaylist here as in setUp.
        service.setPlaylist(new PlaylistExpander("Podcast12513/playlist", "P")
                .addTracks(new String[] {"tone.wav"}, new String[] {"Tone"}, null, new String[] {"asset"}).build());
        service.refresh();
        send(service.getPlayAction(), 0, 0);
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getNowPlayingText());
    }
}
