/*
 * Makes an episode the default ringtone, notification or alarm sound. The work runs on
 * IntentService's worker thread, one intent at a time. The service binds AudioCacheService in
 * onCreate and can wait on a latch for it when a remote item needs its downloaded file. Each
 * intent flows through publicFolder, openAudio and addToMediaStore, then ends with one broadcast.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes an episode the default ringtone, notification or alarm sound. The item's audio (a bundled
 * asset under AUDIO_FOLDER, a local file, or the downloaded copy of a remote item in
 * AudioCacheService) is copied to the public Ringtones, Notifications or Alarms folder, added to
 * the media store and set through RingtoneManager. RINGTONE_SET or ERROR is broadcast afterwards.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Parcelable AudioItem extra; without it the request fails.
     */
    public static final String AUDIO_ITEM = "com.stream.alquran.SetRingtoneService.AUDIO_ITEM";
    /**
     * Optional asset subfolder that is put in front of the item's URI for bundled items.
     */
    public static final String AUDIO_FOLDER = "com.stream.alquran.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String RINGTONE_TYPE = "com.stream.alquran.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Action broadcast when the sound was set.
     */
    public static final String RINGTONE_SET = "com.stream.alquran.SetRingtoneService.RINGTONE_SET";
    /**
     * Action broadcast for every failure, including a bad type or a missing file.
     */
    public static final String ERROR = "com.stream.alquran.SetRingtoneService.ERROR";

    /**
     * Released once by the first connect. Later awaits return at once, even after a disconnect.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    /**
     * volatile because the connection callback writes it on the main thread while openAudio reads
     * it on the worker thread.
     */
    private volatile AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The latch is released after the field is set, so a released waiter sees the service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch is not reset, so a later remote item reads null and fails.
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The downloaded copies of remote items are known to the cache service only.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Unbinding only when the bind succeeded avoids an IllegalArgumentException for a
        // connection that was never registered.
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        // A missing type gives -1, which publicFolder rejects, so the request ends with ERROR.
        int type = intent != null ? intent.getIntExtra(RINGTONE_TYPE, -1) : -1;
        String folder = publicFolder(type);
        boolean done = false;
        if (item != null && folder != null) {
            try {
                // Assets, local files and downloaded copies all come back as one stream. null
                // means there is no usable file.
                InputStream in = openAudio(item, intent.getStringExtra(AUDIO_FOLDER));
                if (in != null) {
                    try {
                        // A null Uri means the media store refused the insert or the output.
                        Uri sound = addToMediaStore(item, in, folder, type);
                        if (sound != null) {
                            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                            done = true;
                        }
                    } finally {
                        // The input is closed whether the copy worked or not. The output is closed
                        // inside addToMediaStore.
                        in.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // e.g. SecurityException when the app may not change system settings
                e.printStackTrace();
            }
        }
        // Exactly one broadcast goes out per intent, whatever the outcome.
        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * The public folder of a sound type, or null for anything but the three RingtoneManager types.
     */
    private static String publicFolder(int type) {
        // Any other value, including -1 from a missing extra, yields null.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Opens the item's audio, or returns null when the item has no file to use (a remote item that
     * is not downloaded, or a missing local file).
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        if (uri == null || uri.length() == 0)
            return null;
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        File file = null;
        if (item.isLocal()) {
            file = new File(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
        } else if (item.isRemote()) {
            try {
                // The wait lasts at most 10 seconds. When it times out, cacheService may still be
                // null and the item is treated as not downloaded.
                cacheConnected.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so IntentService's thread still sees it.
                Thread.currentThread().interrupt();
            }
            AudioCacheService cache = cacheService;
            // Only a fully loaded item has a file to copy.
            if (cache != null && cache.isLoaded(uri)) {
                String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0)
                    file = new File(path);
            }
        }
        // A path that is missing or a directory gives null instead of an exception.
        return file != null && file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * Copies the audio into the public folder as a sound of the given type and returns its media
     * store entry.
     */
    private Uri addToMediaStore(AudioItem item, InputStream in, String folder, int type) throws IOException {
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "sound.mp3";
        // The extension picks the MIME type. When it is unknown, audio/mpeg is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        ContentValues values = new ContentValues();
        // An empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
        // Only the flag matching the requested type is true, so the sound shows in just that
        // picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store creates the file and the audio is written through it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // IS_PENDING 1 keeps the entry hidden until the copy is done.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (sound == null)
                return null;
            OutputStream out = resolver.openOutputStream(sound, "w");
            // Without a stream the pending row is deleted, so no empty entry is left behind.
            if (out == null) {
                resolver.delete(sound, null, null);
                return null;
            }
            try {
                copy(in, out);
            } catch (IOException e) {
                out.close();
                resolver.delete(sound, null, null);
                throw e;
            }
            out.close();
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Setting IS_PENDING back to 0 makes the finished sound visible.
            resolver.update(sound, published, null, null);
            return sound;
        }
        File directory = Environment.getExternalStoragePublicDirectory(folder);
        // The result is ignored. A folder that cannot be made fails on the FileOutputStream below.
        directory.mkdirs();
        // An existing file of the same name in the folder is overwritten.
        File target = new File(directory, name);
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        // DATA and SIZE are set only after the copy, so they describe the finished file.
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        // A file set before is replaced by the new copy, so its old entry goes.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
        // A null return from the insert means no Uri, and the intent ends with ERROR.
        return resolver.insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB blocks until end of stream. Neither stream is closed here; the callers
        // close them.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
