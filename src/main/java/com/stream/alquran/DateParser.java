/*
 * Normalises a date string, then tries fixed SimpleDateFormat patterns in order and returns the
 * first one that consumes the whole text. Before any pattern is tried, whitespace runs collapse to
 * one space, ISO zones are rewritten, a leading day name is dropped and UT or Z become GMT.
 */
package com.stream.alquran;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of the feeds: RFC 822 pubDates ("Tue, 10 Jun 2003 04:00:00 GMT", with or without day name
 * and seconds, two- or four-digit year, named or numeric zone), ISO 8601 / Atom dates
 * ("2003-06-10T04:00:00Z", "2003-06-10T04:00:00.000+02:00", "2003-06-10") and bare years
 * ("2003"). Dates without a zone are taken as UTC. Anything else gives null.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
        // "yy" takes a two-digit year as 19xx/20xx and a four-digit year as it is.
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z",
        "d MMM yy HH:mm:ss",
        "d MMM yy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mmZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy",
    };

    /** ISO zone "Z" or "+02:00" at the end, rewritten to the RFC 822 form "+0000" / "+0200". */
    private static final Pattern ISO_ZONE = Pattern.compile("(T[\\d:.]+)(?:Z|([+-]\\d\\d):?(\\d\\d))$");
    /** A leading day name; dropped, since feeds often give the wrong one. */
    private static final Pattern DAY_NAME = Pattern.compile("^[A-Za-z]+,? (?=\\d)");
    /** RFC 822 zone names SimpleDateFormat does not know. */
    private static final Pattern UT_ZONE = Pattern.compile(" (UT|Z)$");

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) return null;
        String value = text.trim().replaceAll("\\s+", " ");
        if (value.length() == 0) return null;
        Matcher iso = ISO_ZONE.matcher(value);
        if (iso.find()) {
            // For "2003-06-10T04:00:00.000+02:00", group 1 is "T04:00:00.000", group 2 is "+02"
            // and group 3 is "00", giving "2003-06-10T04:00:00.000+0200". A trailing "Z" leaves
            // group 2 null and gives "+0000".
            String zone = iso.group(2) == null ? "+0000" : iso.group(2) + iso.group(3);
            value = value.substring(0, iso.start()) + iso.group(1) + zone;
        }
        // For example, "Tue, 10 Jun 2003 04:00:00 GMT" becomes "10 Jun 2003 04:00:00 GMT". The
        // lookahead only removes a word that is followed by a digit.
        value = DAY_NAME.matcher(value).replaceFirst("");
        // "10 Jun 2003 04:00 UT" becomes "10 Jun 2003 04:00 GMT", a zone name the z field can
        // read.
        value = UT_ZONE.matcher(value).replaceFirst(" GMT");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            format.setLenient(false);
            // Text without a zone is read as UTC; a zone in the text overrides this.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // This parse overload returns null instead of throwing. The index check rejects a
            // match that leaves trailing characters unread, so "10 Jun 2003 04:00" cannot be taken
            // by "d MMM yy".
            if (date != null && position.getIndex() == value.length()) return date;
        }
        return null;
    }
}
