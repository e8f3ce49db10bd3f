/*
 * Checks that SetRingtoneService sets a sound from a cached episode. The cache service is built
 * directly and bound for every bindService. A broadcast receiver records each RINGTONE_SET or
 * ERROR action in order. setSound starts the service for one item, idles so its cache connection
 * arrives, then handles the intent on the test thread. Each test then checks the system default
 * sound for a type, the bytes written into the media store and the list of broadcasts.
 */
package com.stream.alquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting an episode as a ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Application app;
    private AudioCacheService cache;
    /**
     * The receiver appends actions in arrival order, so the assertions can require exactly one
     * broadcast and its kind.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The filter carries the DEFAULT category so the receiver matches broadcasts that are sent
        // with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        // The item carries only a URL and a title. The URL is the key the cache service looks the
        // file up by.
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.url = uri;
        builder.title = "Al-Fatiha";
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        // The first idle delivers the service connection, so the cache is bound before
        // onHandleIntent needs it. The second idle delivers the broadcasts the service sent.
        shadowOf(Looper.getMainLooper()).idle(); // connects the cache service
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedEpisodeBecomesTheAlarmSound() throws Exception {
        String uri = "http://127.0.0.1:8080/audio/001.mp3";
        // The file is written to the app's cache directory, and its path is recorded below under
        // the episode's URI.
        File copy = new File(app.getCacheDir(), "001.mp3");
        byte[] audio = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(audio);
        }
        // what the cache service records once its download is done
        cache.putString(uri, copy.getPath());
        cache.putBoolean(uri, true);
        // This is the external audio content URI with row id 1, the URI the test expects the
        // service's first insert to produce.
        Uri entry = Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes written to that URI through the content resolver are captured here, so the copy
        // can be compared with the source file.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, written);

        setSound(uri, RingtoneManager.TYPE_ALARM);

        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The media store entry must hold exactly the nine bytes written to the cached file, and
        // only the alarm default may be set.
        assertArrayEquals(audio, written.toByteArray());
        assertEquals(Boolean.TRUE, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Exactly one broadcast, RINGTONE_SET, is expected.
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", broadcasts.toString());
    }

    @Test
    public void episodeWithoutFileGivesError() {
        // remote, but never downloaded
        setSound("http://127.0.0.1:8080/audio/002.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Only ERROR is broadcast, and the notification default stays unset.
        assertEquals("[" + SetRingtoneService.ERROR + "]", broadcasts.toString());
    }
}
