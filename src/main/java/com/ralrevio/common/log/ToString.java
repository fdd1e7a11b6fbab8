/*
 * Static helpers that turn values into short text for log messages: result codes, log levels,
 * trim-memory levels, booleans, byte arrays, collections, byte counts and string-or-resource-id
 * arguments. The only shared state is the DF2 format, which is locked around each use because
 * DecimalFormat is not thread-safe. The two resource helpers report wrong argument types through
 * Logger.assert_, which logs and throws only when throw-on-assert is on; otherwise they return
 * "er".
 */
package com.ralrevio.common.log;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;

public class ToString {

    /**
     * Unit names indexed by the power of 1024 that getSizeString computes: index 0 is bytes, 1 is
     * kB and so on.
     */
    @NonNull
    private static final String[] SIZE_UNITS = new String[]{"B", "kB", "MB", "GB", "TB"};

    /**
     * Whole-number pattern with grouping, so getSizeString shows no decimals.
     */
    @NonNull
    private final static DecimalFormat DF2 = new DecimalFormat("#,##0");

    @NonNull
    public static String activityResultCode(int resultCode) {
        // Known codes map to their constant names; any other code, e.g. 5, becomes "RESULT_5".
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            default:
                return "RESULT_" + resultCode;
        }
    }

    public static String collection(@Nullable Collection<?> objs) {
        if (objs == null) {
            return "null";
        }
        // Each element is followed by a space, so a list of a and b gives "[a b ]" and an empty
        // collection gives "[]".
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Object obj : objs) {
            sb.append(obj).append(" ");
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * For usage in loggers, don't use for displaying info to users.
     */
    @NonNull
    public static CharSequence fromCharSeqOrId(@NonNull Context context, @NonNull Object obj) {
        if (obj instanceof String)
            return (String) obj;
        if (obj instanceof CharSequence)
            return (CharSequence) obj;
        // Integers are taken as string resource ids; 0 yields an empty string without a resource
        // lookup.
        if (obj instanceof Integer) {
            Integer id = (Integer) obj;
            return (id == 0) ? "" : context.getString(id);
        } else {
            String name = obj.getClass().getSimpleName();
            Logger.assert_("invalid type " + obj + " " + name);
            return "er";
        }
    }

    /**
     * For usage in loggers, don't use for displaying info to users.
     */
    @NonNull
    public static String fromStrOrId(@NonNull Context context, @NonNull Object obj) {
        if (obj instanceof String)
            return (String) obj;
        // A CharSequence that is not a String is refused here, and "er" is returned after the
        // assertion; fromCharSeqOrId accepts it.
        if (obj instanceof CharSequence) {
            Logger.assert_("wrong function, use fromCharSeqOrId()");
            return "er";
        }
        if (obj instanceof Integer) {
            Integer id = (Integer) obj;
            return (id == 0) ? "" : context.getString(id);
        } else {
            String name = obj.getClass().getSimpleName();
            Logger.assert_("invalid type " + obj + " " + name);
            return "er";
        }
    }

    @NonNull
    public static String getSizeString(long bytes, @NonNull String zeroText) {
        // Zero and negative counts return the caller's text, which also keeps Math.log10 away from
        // non-positive input.
        if (bytes <= 0L) {
            return zeroText;
        }

        // Counts how many times 1024 fits: 3,000,000 bytes gives 6.48 / 3.01 = 2.15, truncated to
        // 2, so the value is divided by 1024^2 to 2.86 and formatted as "3 MB".
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));

        synchronized (DF2) {
            double numerator = (double) bytes;
            double denominator = Math.pow(1024, digitGroups);
            return DF2.format(numerator / denominator) + " " + SIZE_UNITS[digitGroups];
        }
    }

    @NonNull
    public static String hex(@NonNull byte[] barray) {
        StringBuilder sb = new StringBuilder(2 * barray.length);
        for (byte b : barray) {
            // Masking gives the unsigned value 0..255, so every byte prints as two hex digits;
            // {10, -1} becomes "0a ff" once the trailing space is trimmed.
            sb.append(String.format("%02x", b & 0x0FF)).append(" ");
        }
        return sb.toString().trim();
    }

    @NonNull
    public static String logLevel(int logLevel) {
        if (logLevel == Log.VERBOSE) {
            return "VERBOSE";
        }
        if (logLevel == Log.DEBUG) {
            return "DEBUG";
        }
        if (logLevel == Log.INFO) {
            return "INFO";
        }
        if (logLevel == Log.WARN) {
            return "WARN";
        }
        if (logLevel == Log.ERROR) {
            return "ERROR";
        }

        // Values outside the five android.util.Log levels, such as the 999 that Logger.disable
        // sets, end up here.
        return "UNKNOWN_" + logLevel;
    }

    @NonNull
    public static String obj(@Nullable Object obj) {
        // Object[] also matches String[] and other reference arrays, since Java arrays are
        // covariant.
        if (obj instanceof byte[]) {
            return Arrays.toString((byte[]) obj);
        } else if (obj instanceof double[]) {
            return Arrays.toString((double[]) obj);
        } else if (obj instanceof Object[]) {
            return Arrays.toString((Object[]) obj);
        } else if (obj != null) {
            return obj.toString();
        } else {
            return "null";
        }
    }

    /**
     * <p>TRIM_MEMORY_COMPLETE		     > will soon be killed, clean up caches
     * <p>TRIM_MEMORY_MODERATE           > system low on memory; foreground app is ok
     * <p>TRIM_MEMORY_BACKGROUND         > system low on memory; stop acquiring new caches
     * <p>
     * <p>TRIM_MEMORY_RUNNING_CRITICAL   > process is top of cached list & system low
     * <p>TRIM_MEMORY_RUNNING_LOW        > device is low, clean up caches
     * <p>TRIM_MEMORY_RUNNING_MODERATE   > running, but system is filling up
     * <p>
     * <p>TRIM_MEMORY_UI_HIDDEN          > OK for UI components, they're about to get killed, save anything needed
     */
    public static String trimMemoryLevel(int level) {
        // Returns the level name without its TRIM_MEMORY_ prefix; unlisted levels become
        // "UNKNOWN_" plus the number.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "RUNNING_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "UI_HIDDEN";
            default:
                return "UNKNOWN_" + level;
        }
    }

    public static String ok(boolean ok) {
        return ok ? "OK" : "FAILED";
    }

}
