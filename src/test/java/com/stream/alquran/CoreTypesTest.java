/*
 * Pins down the value types the app's screens and services share: time and progress formatting,
 * feed date parsing, AudioItem parceling and identity, item classification by URI and source type,
 * cache status labels, and the state checks of MediaPlayerWrapper. Each test calls the static or
 * instance methods directly. Robolectric supplies the application context for string resources and
 * a shadow media player for the wrapper.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Rules of the core value types that the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTypesTest {

    /**
     * Builds an item with only its URI and source type set, so the classification checks in
     * itemKinds rest on those two fields alone.
     */
    private static AudioItem item(String uri, SourceType type) {
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.url = uri;
        builder.sourceType = type;
        return builder.build();
    }

    @Test
    public void clockAndProgressTexts() {
        // Negative input prints as 0:00; 61_999 ms truncates to 61 s, so 1:01; 3_725_000 ms is
        // 3725 s, an hour, 2 minutes and 5 s, and gains an hours field.
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        assertEquals("1:01", TimeFormatter.formatMillis(61_999));
        assertEquals("1:02:05", TimeFormatter.formatMillis(3_725_000));
        assertEquals("10:00", TimeFormatter.formatSeconds(600));
        // 90 of 360 gives 25%; a total of 0 gives an empty string rather than a division by zero.
        assertEquals("25%", TimeFormatter.formatPercent(90, 360));
        assertEquals("", TimeFormatter.formatPercent(90, 0));
        // 2048 + 1023 = 3071 maps to 2, consistent with whole units of 1024 and the remainder
        // dropped.
        assertEquals(2, TimeFormatter.toProgressUnits(2048 + 1023));
        Context context = RuntimeEnvironment.getApplication();
        // The formatted size depends on locale and platform, so the pattern accepts a dot or comma
        // and one or two decimals.
        String text = TimeFormatter.formatByteProgress(context, 1_500_000, 3_000_000,
                context.getString(R.string.downloading_x_of_y_bytesize));
        assertTrue(text, text.matches("Downloading 1[.,]50? MB of 3([.,]00?)? MB"));
    }

    @Test
    public void feedDates() {
        long june10 = 1055217600000L; // Tuesday 2003-06-10 04:00:00 UTC; a wrong day name is ignored
        // Each string is the same instant in another form: a GMT RFC 822 date, a +0200 offset two
        // hours ahead, a two-digit year at 00:00 EDT which is four hours behind UTC, ISO 8601 with
        // Z, and ISO 8601 with milliseconds and an offset.
        assertEquals(june10, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(june10, DateParser.parse(" Monday 10 Jun 2003 06:00:00 +0200 ").getTime());
        assertEquals(june10, DateParser.parse("10 Jun 03 00:00 EDT").getTime());
        assertEquals(june10, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        assertEquals(june10, DateParser.parse("2003-06-10T06:00:00.000+02:00").getTime());
        // A bare year parses to the first instant of that year in UTC; free text, empty and null
        // all give null rather than throwing.
        assertEquals(1041379200000L, DateParser.parse("2003").getTime());
        assertNull(DateParser.parse("sometime in June"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void audioItemSurvivesParcelAndRetitle() {
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.url = "http://example.com/1.mp3";
        builder.title = "One";
        builder.description = "First";
        builder.date = "Tue, 10 Jun 2003 04:00:00 GMT";
        builder.sourceType = SourceType.STREAM;
        builder.duration = 75;
        AudioItem original = builder.build();

        // The parcel is rewound to position 0 after writing, otherwise the creator would read from
        // its end; recycle follows only after the copy is read.
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = (AudioItem) AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("One", copy.getTitle());
        assertEquals("First", copy.getDescription());
        assertEquals(original.getDate(), copy.getDate());
        assertEquals(75, copy.getDuration());
        assertTrue(copy.isStream());
        // Identity survives the round trip: isSame treats the copy and the original as one item.
        assertTrue(AudioItem.isSame(original, copy));

        // Copying through the builder and changing only the title keeps the description and the
        // identity, so isSameAs does not rest on the title; null and the empty item never match.
        AudioItemBuilder retitle = new AudioItemBuilder(copy);
        retitle.title = "Now playing";
        AudioItem renamed = retitle.build();
        assertEquals("First", renamed.getDescription());
        assertTrue(renamed.isSameAs(original));
        assertFalse(AudioItem.isSame(null, original));
        assertFalse(AudioItem.empty().isSameAs(original));
    }

    @Test
    public void itemKinds() {
        // An https URI of type URI is remote but neither a stream nor a live stream; an absolute
        // path or file: URI is local, a bare name is an asset, and an empty one is unavailable.
        AudioItem remote = item("https://example.com/a.mp3", SourceType.URI);
        assertTrue(remote.isRemote());
        assertFalse(remote.isStream() || remote.getSource().isLiveStream());
        assertTrue(item("/sdcard/a.mp3", SourceType.URI).isLocal());
        assertTrue(item("file:///sdcard/a.mp3", SourceType.URI).isLocal());
        assertTrue(item("a.mp3", SourceType.URI).isAsset());
        assertTrue(item("", SourceType.URI).isUnavailable());

        // Track type names change the result: Stream makes a live remote stream, podcast marks a
        // feed URL unavailable as an item, local turns a bare name local, and an unknown name such
        // as video falls back to URI.
        AudioItem live = item("http://example.com:8000/", SourceType.fromTrackType("Stream"));
        assertTrue(live.isRemote() && live.isStream() && live.getSource().isLiveStream());
        assertTrue(item("http://example.com/feed.xml", SourceType.fromTrackType("podcast")).isUnavailable());
        assertTrue(item("a.mp3", SourceType.fromTrackType("local")).isLocal());
        assertEquals(SourceType.URI, SourceType.fromTrackType("video"));
    }

    @Test
    public void cacheStatusLabels() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Downloaded", CacheState.DOWNLOADED.getLabel(context));
        assertEquals("", CacheState.NONE.getLabel(context));
        // Every state round-trips through valueOf, and every state but NONE has a non-empty label.
        for (CacheState state : CacheState.values()) {
            assertEquals(state, CacheState.valueOf(state.name()));
            assertTrue(state.name(), state == CacheState.NONE || state.getLabel(context).length() > 0);
        }
    }

    @Test
    public void playerCallsAreCheckedAgainstState() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The wrapper checks each call against its state: seekTo in IDLE throws
        // IllegalStateException yet records SEEK_TO as the attempted action, while
        // getCurrentPosition in IDLE returns 0 without throwing.
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        try {
            wrapper.seekTo(1000);
            fail("seekTo in IDLE");
        } catch (IllegalStateException expected) {
            assertEquals(PlayerAction.SEEK_TO, wrapper.action);
        }
        assertEquals(0, wrapper.getCurrentPosition());
        // setDataSource moves IDLE to INITIALIZED and is refused in any other state; reset brings
        // the wrapper back to IDLE.
        wrapper.setDataSource("http://example.com/a.mp3");
        assertEquals(PlayerState.INITIALIZED, wrapper.state);
        try {
            wrapper.setDataSource("http://example.com/b.mp3");
            fail("setDataSource outside IDLE");
        } catch (IllegalStateException expected) {
        }
        wrapper.reset();
        assertEquals(PlayerState.IDLE, wrapper.state);
        assertFalse(PlayerAction.NONE.isTracked());
    }
}
