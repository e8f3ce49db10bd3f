/*
 * Writes one playlist to a private app file as a JSON object holding the save time and the
 * playlist, and reads such a file back into a new Playlist. A store is used in one direction only.
 * load fills timestamp and a JSON object that getPlaylist later converts; save converts the
 * playlist given to the constructor. Both run between begin and end, which never overwrite a
 * CANCELLED state set from another thread.
 */
package com.stream.alquran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a playlist as JSON in the app's files dir (e.g. Podcast12515_playlist.json) together with
 * the time of saving, and reads it back. Used on a playlist manager's worker thread; the main
 * thread interrupts a load by setting state to CANCELLED.
 */
public class PlaylistFileStore {

    /** Time the loaded file was saved, in ms since the epoch. */
    public long timestamp = 0L;
    /**
     * volatile so that a CANCELLED written by another thread is seen by the read loop in load and
     * by begin and end.
     */
    public volatile TaskState state = TaskState.PENDING;

    /**
     * Set only by the saving constructor; save needs it to be non-null.
     */
    private Playlist playlist;
    /**
     * The "playlist" object of the loaded file. It stays null unless a load finishes, so
     * getPlaylist returns null after a failed or cancelled load.
     */
    private JSONObject data;

    /** A store for loading. */
    public PlaylistFileStore() {
    }

    /** A store for saving the given playlist. */
    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    /** Reads the file; throws FileNotFoundException when there is none. */
    public void load(Context context, String filename) throws IOException {
        // A store cancelled before it started does nothing and throws nothing.
        if (!begin()) {
            return;
        }
        try {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (state == TaskState.CANCELLED) {
                        // The stream is still closed by the finally. data stays null and state
                        // stays CANCELLED, and no exception is thrown.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Decoded as UTF-8, the encoding save writes.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // getLong and getJSONObject throw when a key is missing, so a file without timestamp
            // or playlist fails the load.
            timestamp = json.getLong("timestamp");
            data = json.getJSONObject("playlist");
            end(TaskState.FINISHED);
        } catch (JSONException e) {
            // JSON errors are rethrown as an IOException naming the file, so callers handle only
            // one exception type.
            end(TaskState.FAILED);
            throw new IOException(filename + ": " + e.getMessage());
        } catch (IOException e) {
            // A FileNotFoundException from openFileInput also lands here and marks the store
            // FAILED before it is rethrown.
            end(TaskState.FAILED);
            throw e;
        }
    }

    /** The playlist of the loaded file, or null when nothing was loaded. */
    public Playlist getPlaylist(Context context) {
        if (data == null) {
            return null;
        }
        Playlist loaded = new Playlist();
        // Null fields are absent from the file, because JSONObject.put with a null value removes
        // the key; the null fallback restores them.
        loaded.id = data.optString("id", null);
        loaded.title = data.optString("title", null);
        loaded.ownerClass = data.optString("owner", null);
        // Missing modes fall back to MANUAL, SEQUENTIAL and OFF, and a stored name must match a
        // constant for valueOf.
        loaded.expandMode = ExpandMode.valueOf(data.optString("expandMode", ExpandMode.MANUAL.name()));
        loaded.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        loaded.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
        loaded.description = data.optString("description", null);
        loaded.imageUrl = data.optString("imageUrl", null);
        loaded.category = data.optString("category", null);
        loaded.language = data.optString("language", null);
        loaded.link = data.optString("link", null);
        loaded.author = data.optString("author", null);
        loaded.createdTime = data.optString("createdTime", null);
        loaded.lastModified = data.optString("lastModified", null);
        loaded.annotation = data.optString("annotation", null);
        loaded.info = data.optString("info", null);
        loaded.ordering = data.optString("ordering", null);
        loaded.trackType = data.optString("trackType", null);
        loaded.playMode = data.optInt("playMode", 0);
        JSONArray tracks = data.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            // A missing title or description reads as an empty string, a missing date as null and
            // a missing duration as 0.
            loaded.tracks.add(PlaylistExpander.newItem(track.optString("type"), track.optString("uri"),
                    track.optString("title"), track.optString("description"), track.optString("date", null),
                    track.optInt("duration", 0)));
        }
        // Set after the tracks are added, so the stored index applies to the full list; an absent
        // index gives -1.
        loaded.setCurrentIndex(data.optInt("currentIndex", -1));
        return loaded;
    }

    /** Writes the playlist with the current time. */
    public void save(Context context, String filename) throws IOException {
        if (!begin()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("timestamp", System.currentTimeMillis());
            json.put("playlist", toJson(playlist));
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            end(TaskState.FINISHED);
        } catch (JSONException e) {
            end(TaskState.FAILED);
            throw new IOException(filename + ": " + e.getMessage());
        } catch (IOException e) {
            end(TaskState.FAILED);
            throw e;
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", playlist.id);
        json.put("title", playlist.title);
        json.put("owner", playlist.ownerClass);
        // Modes are stored by constant name, which getPlaylist turns back into constants through
        // valueOf, so they must not be null here.
        json.put("expandMode", playlist.expandMode.name());
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("currentIndex", playlist.currentIndex);
        json.put("description", playlist.description);
        json.put("imageUrl", playlist.imageUrl);
        json.put("category", playlist.category);
        json.put("language", playlist.language);
        json.put("link", playlist.link);
        json.put("author", playlist.author);
        json.put("createdTime", playlist.createdTime);
        json.put("lastModified", playlist.lastModified);
        json.put("annotation", playlist.annotation);
        json.put("info", playlist.info);
        json.put("ordering", playlist.ordering);
        json.put("trackType", playlist.trackType);
        json.put("playMode", playlist.playMode);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.tracks) {
            JSONObject track = new JSONObject();
            track.put("type", PlaylistExpander.typeOf(item));
            track.put("uri", item.getUri());
            track.put("title", item.getTitle());
            track.put("description", item.getDescription());
            track.put("date", item.getDate());
            track.put("duration", item.getDuration());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /** Marks the store running unless it was cancelled before it started. */
    private synchronized boolean begin() {
        // Synchronized, so a begin and an end on one store never interleave their check and write.
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    /** Sets the final state; a cancel that came meanwhile stays. */
    private synchronized void end(TaskState result) {
        // Example: a cancel that comes after begin but before end leaves the state CANCELLED
        // instead of FINISHED or FAILED.
        if (state != TaskState.CANCELLED) {
            state = result;
        }
    }
}
