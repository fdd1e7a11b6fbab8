/*
 * Converts config values between objects and their text or binary forms. Text fields go through
 * Encoder.stringWithLen. Times use SimpleDateFormat patterns fixed to UTC and the US locale. Time
 * zones travel as an index into the sorted list of zone ids available on this runtime, so an index
 * means the same zone only where that list is the same. The time info record is read and written
 * in a fixed order: seconds, zone index, offset. decodeBBoltTimeInfo and encodeBBoltTimeInfo must
 * keep that order in step. Each call builds its own formatter and its own id list, so no mutable
 * state is shared between callers or threads.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wire and storage forms of the config values that are not plain numbers: locales as "ll_CC"
 * text, times as UTC "yyyyMMddHHmmss" or "yyyyMMdd" text, time zones as their index in the sorted
 * list of time zone ids, and the time info as UTC seconds (32 bits), time zone index (16 bits)
 * and offset seconds (signed 32 bits).
 */
public class BCfgPacketUtils {

    private static final String FMT_TIME = "yyyyMMddHHmmss";

    private static final String FMT_DATE = "yyyyMMdd";

    @NonNull
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * A new formatter per call because SimpleDateFormat is not thread-safe. UTC makes the text
     * independent of the phone's own zone, and Locale.US keeps the digits plain.
     */
    @NonNull
    private static SimpleDateFormat formatter(@NonNull String pattern) {
        final SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(UTC);
        return formatter;
    }

    /**
     * Sorting gives a stable order that does not depend on how TimeZone lists ids, and
     * binarySearch in getTimeZoneIndex needs it. The list is rebuilt on every call.
     */
    @NonNull
    private static String[] timeZoneIds() {
        final String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids);
        return ids;
    }

    // Locale

    @NonNull
    public static Locale decodeLocale(@NonNull String localeStr) {
        // A limit of 3 keeps any further underscores in the variant: en gives Locale en, en_US
        // gives en and US, and a_b_c_d gives variant c_d. Empty text gives a Locale with an empty
        // language.
        final String[] parts = localeStr.split("_", 3);
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            default:
                return new Locale(parts[0], parts[1], parts[2]);
        }
    }

    @NonNull
    public static String encodeLocale(@NonNull Locale locale) {
        // Locale.toString gives the language_COUNTRY form, such as en_US or just en, which
        // decodeLocale splits back.
        return locale.toString();
    }

    public static void encodeLocale(@NonNull Encoder encoder, @NonNull Locale locale) {
        encoder.stringWithLen(encodeLocale(locale));
    }

    // Time

    /** Null when the text is not a time. */
    @Nullable
    public static TimeInstant decodeTime_yyyyMMddHHmmss(@NonNull String timeStr) {
        return TimeInstant.fromString(formatter(FMT_TIME), timeStr);
    }

    /** Null when the text is not a date. */
    @Nullable
    public static TimeInstant decodeTime_yyyyMMdd(@NonNull String dateStr) {
        return TimeInstant.fromString(formatter(FMT_DATE), dateStr);
    }

    @NonNull
    public static String encodeTime_yyyyMMddHHmmss(@NonNull TimeInstant time) {
        return time.format(formatter(FMT_TIME));
    }

    public static void encodeTime_yyyyMMddHHmmss(@NonNull Encoder encoder, @NonNull TimeInstant time) {
        encoder.stringWithLen(encodeTime_yyyyMMddHHmmss(time));
    }

    @NonNull
    public static String encodeTime_yyyyMMdd(@NonNull TimeInstant time) {
        return time.format(formatter(FMT_DATE));
    }

    public static void encodeTime_yyyyMMdd(@NonNull Encoder encoder, @NonNull TimeInstant time) {
        encoder.stringWithLen(encodeTime_yyyyMMdd(time));
    }

    // Time zone

    /** An index out of the list gives UTC. */
    @NonNull
    public static TimeZone getTimeZone(int index) {
        final String[] ids = timeZoneIds();
        // Any index outside the list, such as -1 or the list length, gives UTC rather than
        // throwing.
        return index >= 0 && index < ids.length ? TimeZone.getTimeZone(ids[index]) : UTC;
    }

    /** A zone whose id is not in the list is sent as UTC. */
    public static int getTimeZoneIndex(@NonNull TimeZone timeZone) {
        final String[] ids = timeZoneIds();
        // binarySearch returns a negative value for an id not in the list, and the code then falls
        // back to UTC's index. If UTC itself is missing, Math.max turns the negative result into
        // 0, the first id.
        int index = Arrays.binarySearch(ids, timeZone.getID());
        if (index < 0) index = Arrays.binarySearch(ids, UTC.getID());
        return Math.max(index, 0);
    }

    // Time info

    @NonNull
    public static BoltCfg.BBoltTimeInfo decodeBBoltTimeInfo(@NonNull Decoder decoder) {
        // Multiplying by 1000L works in long, so a large unsigned count such as 4000000000 seconds
        // does not overflow int.
        final TimeInstant time = TimeInstant.fromMs(decoder.uint32() * 1000L);
        // Read order is time, zone index, offset; encodeBBoltTimeInfo writes in the same order.
        final TimeZone timeZone = getTimeZone(decoder.uint16());
        final int offsetSec = decoder.sint32();
        // The returned object only holds the three decoded values and cannot change.
        return new BoltCfg.BBoltTimeInfo() {
            @NonNull
            @Override
            public TimeInstant getTime() {
                return time;
            }

            @NonNull
            @Override
            public TimeZone getTimeZone() {
                return timeZone;
            }

            @Override
            public int getTimeZoneOffsetSec() {
                return offsetSec;
            }

            @Override
            public String toString() {
                return "BBoltTimeInfo [" + time + " " + timeZone.getID() + " " + offsetSec + "s]";
            }
        };
    }

    public static void encodeBBoltTimeInfo(@NonNull Encoder encoder, @NonNull BoltCfg.BBoltTimeInfo timeInfo) {
        // Integer division drops the sub-second part: 1500 ms is sent as 1 s.
        encoder.uint32(timeInfo.getTime().asMs() / 1000L);
        encoder.uint16(getTimeZoneIndex(timeInfo.getTimeZone()));
        // The offset is sent as given and is not worked out from the zone here.
        encoder.sint32(timeInfo.getTimeZoneOffsetSec());
    }
}
