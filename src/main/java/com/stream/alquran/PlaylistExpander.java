/*
 * Builds a Playlist from entries of four strings each (file, title, description, track type),
 * optionally merged with the tracks of an existing playlist. The setters only fill the shared
 * playlist object or the entry and track lists, so they must all be called before build(). build()
 * walks the entries in order and sends each podcast entry to fetchFeed, which opens the URL and
 * hands the stream to parseFeed. Other entries become items through newItem. It then keeps one
 * item per URI and maps the old current index to its new position. Only the volatile state and
 * cancelled fields are read across threads.
 */
package com.stream.alquran;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds a Playlist. List screens build one in place from the four parallel string arrays of a
 * podcast (files, titles, descriptions, track types); a playlist manager's EXPAND step hands over
 * the current playlist's tracks and metadata, adds the arrays and calls build(), which fetches
 * every "podcast" entry's RSS feed and puts its episodes in the entry's place. Tracks of the
 * current playlist that are not in the result are kept after it. Track types: "podcast" (feed
 * URL), "remote" (remote audio file), "stream" (live stream), "asset" (file under the playlist's
 * asset folder), "local" (file on the device).
 *
 * build() runs on the manager's worker thread; cancel() may come from the main thread.
 */
public class PlaylistExpander {

    /**
     * Entries whose type equals this word are fetched as feeds in build(); every other type
     * becomes a single item.
     */
    static final String TYPE_PODCAST = Playlist.TYPE_PODCAST;
    /**
     * Every episode read from a feed is given this type.
     */
    static final String TYPE_REMOTE = "remote";

    /**
     * parseFeed compares element namespaces with this URI to tell itunes:duration, itunes:image
     * and itunes:author from plain RSS elements.
     */
    private static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * Applies separately to the connect and to each read, so one slow feed can hold up build() for
     * well over 15 seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * PENDING until build() starts, RUNNING while it runs, FINISHED once it has returned, whatever
     * the result.
     */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int FINISHED = 2;

    /**
     * The one playlist that the setters fill and build() returns. parseFeed also writes channel
     * metadata into it, so with several podcast entries the last feed to set a field wins.
     */
    private final Playlist playlist = new Playlist();
    /**
     * build() appends these after the entries' items, where any track whose URI already appeared
     * is dropped.
     */
    private final List<AudioItem> currentTracks = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; build() maps the value only when it lies inside currentTracks.
     */
    private int currentIndex = -1;
    private final List<String[]> entries = new ArrayList<String[]>();

    private volatile int state = PENDING;
    /**
     * Set by cancel() and never cleared, so every later build() on this expander returns null.
     */
    private volatile boolean cancelled = false;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
        playlist.id = id;
        playlist.title = title;
    }

    /** The playlist id, "PodcastNNNNN/podcast_playlist_..."; its first part is the asset folder. */
    public PlaylistExpander setName(String id) {
        playlist.id = id;
        return this;
    }

    /** Adds the entries of the four parallel string arrays named by their resource ids. */
    public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Resources resources = context.getResources();
        // The titles, descriptions and types arrays may be shorter than files, because addTracks
        // fills the gaps with empty strings.
        return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
    }

    /** Adds one entry per file; a missing title, description or type is taken as empty. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // The files array sets the entry count and must hold no null element, because each file is
        // trimmed. A type is trimmed only after at(), so a missing type becomes "".
        for (int i = 0; i < files.length; i++) {
            entries.add(new String[] { files[i].trim(), at(titles, i), at(descriptions, i), at(trackTypes, i).trim() });
        }
        return this;
    }

    private static String at(String[] values, int i) {
        // Example: titles {"A", null} gives "A" for i 0, "" for i 1 and "" for i 5; a null array
        // gives "" for every i.
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    /** The tracks of the playlist being expanded. */
    public PlaylistExpander withTracks(List<AudioItem> tracks) {
        // Repeated calls append, so the order of the calls is the order of the kept tracks.
        if (tracks != null) {
            currentTracks.addAll(tracks);
        }
        return this;
    }

    /** Index into the tracks given with withTracks; its item stays current after expanding. */
    public PlaylistExpander setCurrentIndex(int index) {
        currentIndex = index;
        return this;
    }

    public PlaylistExpander setExpandMode(ExpandMode expandMode) {
        playlist.expandMode = expandMode;
        return this;
    }

    public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
        playlist.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        playlist.repeatMode = repeatMode;
        return this;
    }

    /** Class name of the Episode activity that shows the playlist. */
    public PlaylistExpander setDetailActivity(String className) {
        playlist.ownerClass = className;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander setImageUrl(String imageUrl) {
        playlist.imageUrl = imageUrl;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        playlist.category = category;
        return this;
    }

    public PlaylistExpander withLanguage(String language) {
        playlist.language = language;
        return this;
    }

    public PlaylistExpander setLink(String link) {
        playlist.link = link;
        return this;
    }

    public PlaylistExpander setAuthor(String author) {
        playlist.author = author;
        return this;
    }

    public PlaylistExpander setCreatedTime(String createdTime) {
        playlist.createdTime = createdTime;
        return this;
    }

    public PlaylistExpander setLastModified(String lastModified) {
        playlist.lastModified = lastModified;
        return this;
    }

    public PlaylistExpander withAnnotation(String annotation) {
        playlist.annotation = annotation;
        return this;
    }

    public PlaylistExpander withInfo(String info) {
        playlist.info = info;
        return this;
    }

    public PlaylistExpander withOrdering(String ordering) {
        playlist.ordering = ordering;
        return this;
    }

    public PlaylistExpander withTrackType(String trackType) {
        playlist.trackType = trackType;
        return this;
    }

    public PlaylistExpander setPlayMode(int playMode) {
        playlist.playMode = playMode;
        return this;
    }

    /** Stops build() at its next step: before the next feed or while reading one. */
    public void cancel() {
        // Only sets a flag and never closes the HTTP connection, so a blocked connect or read ends
        // by its own timeout before the flag is seen.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isPending() {
        return state == PENDING;
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    /**
     * Makes the playlist: the entries in order, each "podcast" entry replaced by the episodes of
     * its feed, then the earlier tracks not among them. Returns null when cancelled or when a feed
     * cannot be fetched or parsed.
     */
    public Playlist build() {
        state = RUNNING;
        try {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // Each feed's episodes keep their feed order and take the place of the feed entry in
            // the track list.
            for (String[] entry : entries) {
                if (cancelled) {
                    return null;
                }
                if (TYPE_PODCAST.equals(entry[3])) {
                    // One failing feed makes the whole build return null, and items from feeds
                    // already read are dropped.
                    items.addAll(fetchFeed(entry[0]));
                } else if (entry[0].length() > 0) {
                    // A non-podcast entry with an empty file is skipped; the others get no date
                    // and zero duration.
                    items.add(newItem(entry[3], entry[0], entry[1], entry[2], null, 0));
                }
            }
            // The earlier tracks go last, so for a URI present in both lists the new item, with
            // its new title and type, is the one kept.
            items.addAll(currentTracks);
            // Keeps the first item for each URI. Example: entry items [c, b, d] and earlier tracks
            // [a, b] give the tracks [c, b, d, a].
            Set<String> uris = new HashSet<String>();
            for (AudioItem item : items) {
                if (uris.add(item.getUri())) {
                    playlist.tracks.add(item);
                }
            }
            // Continuing the example with currentIndex 1: the earlier b is found by URI at
            // position 1 of the new list, and that position becomes playlist.currentIndex.
            if (currentIndex >= 0 && currentIndex < currentTracks.size()) {
                playlist.currentIndex = playlist.indexOfUri(currentTracks.get(currentIndex).getUri());
            }
            // A cancel that arrives after the last feed was read still discards the result.
            return cancelled ? null : playlist;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, so isRunning turns false after a failure or a cancel as well.
            state = FINISHED;
        }
    }

    private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
        // openConnection does not connect yet; getResponseCode makes the connection, after the
        // cancel check.
        HttpURLConnection open = (HttpURLConnection) new URL(feedUrl).openConnection();
        open.setConnectTimeout(TIMEOUT_MILLIS);
        open.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (cancelled) {
                throw new IOException("cancelled");
            }
            if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + open.getResponseCode() + " for " + feedUrl);
            }
            InputStream in = open.getInputStream();
            try {
                return parseFeed(in);
            } finally {
                // The finally blocks run inner first, so the stream is closed before the
                // connection is disconnected.
                in.close();
            }
        } finally {
            open.disconnect();
        }
    }

    /** Reads an RSS 2.0 feed: channel metadata into the playlist, items with an enclosure as tracks. */
    List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
        // With namespace processing on, getNamespace returns the itunes URI for prefixed elements
        // and "" for unprefixed ones, and the itunes and plain flags below depend on that.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<AudioItem> items = new ArrayList<AudioItem>();
        // Non-null only between an item's start and end tags, which is how item elements are told
        // apart from channel elements.
        String[] item = null;       // uri, title, description, date, duration
        // True inside a plain image block, so that the block's url and link are not taken for
        // channel fields.
        boolean inImage = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (cancelled) {
                throw new IOException("cancelled");
            }
            String name = parser.getName();
            boolean itunes = NS_ITUNES.equals(parser.getNamespace());
            boolean plain = "".equals(parser.getNamespace());
            if (event == XmlPullParser.END_TAG) {
                // An item without an enclosure URL is dropped; its title, description, date and
                // duration alone make no track.
                if ("item".equals(name) && item != null) {
                    if (item[0] != null) {
                        items.add(newItem(TYPE_REMOTE, item[0], item[1], item[2], item[3], parseDuration(item[4])));
                    }
                    item = null;
                } else if ("image".equals(name) && plain) {
                    inImage = false;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("item".equals(name)) {
                item = new String[5];
            } else if (item != null) {
                // Matched by local name in any namespace, and only the url attribute is read.
                if ("enclosure".equals(name)) {
                    item[0] = parser.getAttributeValue(null, "url");
                } else if (itunes) {
                    if ("duration".equals(name)) {
                        // nextText leaves the parser on this element's end tag, so the loop's
                        // next() steps past it and the END_TAG branch above never sees it.
                        item[4] = parser.nextText();
                    }
                } else if (!plain) {
                    continue;
                } else if ("title".equals(name)) {
                    item[1] = parser.nextText();
                } else if ("description".equals(name)) {
                    item[2] = parser.nextText();
                } else if ("pubDate".equals(name)) {
                    item[3] = parser.nextText();
                }
            } else if (itunes) {
                if ("image".equals(name) && playlist.imageUrl == null) {
                    playlist.imageUrl = parser.getAttributeValue(null, "href");
                } else if ("author".equals(name)) {
                    playlist.author = parser.nextText();
                }
            } else if (!plain) {
                continue;
            } else if ("image".equals(name)) {
                inImage = true;
            } else if ("url".equals(name) && inImage) {
                playlist.imageUrl = parser.nextText();
            } else if ("description".equals(name)) {
                playlist.description = parser.nextText();
            } else if ("link".equals(name) && !inImage) {
                playlist.link = parser.nextText();
            } else if ("language".equals(name)) {
                playlist.language = parser.nextText();
            } else if ("category".equals(name)) {
                playlist.category = parser.nextText();
            } else if ("pubDate".equals(name)) {
                playlist.createdTime = parser.nextText();
            } else if ("lastBuildDate".equals(name)) {
                playlist.lastModified = parser.nextText();
            }
        }
        return items;
    }

    /** itunes:duration as seconds: "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
    static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        int seconds = 0;
        try {
            // Each part counts sixty times the next one. Example: "1:02:03" gives (1*60+2)*60+3 =
            // 3723, "4:05" gives 245, and "12.7" gives 12 because the cast drops the fraction.
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + (int) Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /** The item of one track; type is a track-type word. */
    static AudioItem newItem(String type, String uri, String title, String description, String date, int duration) {
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.url = uri;
        // A missing title or description becomes an empty string, but a null date is passed on as
        // null.
        builder.title = title != null ? title : "";
        builder.description = description != null ? description : "";
        builder.date = date;
        builder.duration = duration;
        builder.sourceType = SourceType.fromTrackType(type);
        return builder.build();
    }

    /** The track-type word of an item, as saved in the playlist file. */
    static String typeOf(AudioItem item) {
        // Locale.US keeps the lowercase word the same on every device locale, so saved files read
        // back the same way everywhere.
        return item.sourceType.name().toLowerCase(Locale.US);
    }
}
