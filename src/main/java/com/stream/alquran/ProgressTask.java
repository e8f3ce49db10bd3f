/*
 * Fetches and parses a streaming server's status line off the UI thread and delivers it to a
 * MetadataListener on the UI thread. doInBackground builds the status URL, reads a bounded body
 * and hands it to parse, and any failure becomes ShoutcastMetadata.empty(). onCancelled drops the
 * listener, so a cancelled task never reports.
 */
package com.stream.alquran;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the server status of a live stream. The first execute argument is the stream URL; the
 * status page is /7.html on the same host and port, whose body is the comma-separated line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title"
 * (the song title may itself hold commas). The listener gets ShoutcastMetadata.empty() when the
 * page cannot be read or parsed, and nothing once the task is cancelled.
 */
public final class ProgressTask extends AsyncTask<String, Void, ShoutcastMetadata> implements Loadable {

    /**
     * This limit applies separately to connecting and to each blocking read, so a slow server can
     * take longer in total.
     */
    private static final int TIMEOUT_MS = 15000;

    private MetadataListener listener;

    public ProgressTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final ShoutcastMetadata doInBackground(String... args) {
        // A missing or empty URL returns the empty result without any network access.
        if (args.length == 0 || args[0] == null || args[0].length() == 0)
            return ShoutcastMetadata.empty();
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(args[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer other clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, including redirects, gives the empty result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return ShoutcastMetadata.empty();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The page is a single short line; a stream sent instead of it is cut off.
            while (!isCancelled() && body.size() < 16384 && (n = in.read(buffer)) != -1)
                body.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8 before parsing.
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached only after a caught exception; the finally block has already disconnected.
        return ShoutcastMetadata.empty();
    }

    /**
     * Reads the status line out of the page (tags and entities removed).
     */
    static ShoutcastMetadata parse(String page) {
        // Html.fromHtml removes tags and entities, and a limit of 7 keeps commas inside the title.
        // Example: "3,1,10,100,2,128,A, B" gives seven fields with "A, B" last.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // With exactly six fields the title is "".
        if (fields.length < 6)
            return ShoutcastMetadata.empty();
        try {
            // Each of the six numbers must parse after trimming. One bad field, such as "12a",
            // makes the whole result empty.
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected final void onPostExecute(ShoutcastMetadata result) {
        // The listener is null after onCancelled, and the cancel check covers a cancel made after
        // the result was ready.
        if (!isCancelled() && listener != null)
            listener.onMetadataLoaded(result);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
