/*
 * Wraps the Parse SDK for the rest of the app. initialize must run before any other Parse call,
 * and it is guarded so that repeat calls only log. The typed getters read a raw value with
 * ParseObject.get and return it only when it has the expected Java type, otherwise null or the
 * caller's default, so a mistyped column never throws. copy builds a new row from another row's
 * keys, and countQuiet, logParseException and toString turn a ParseException into a return value
 * or a log line.
 */
package com.ralrevio.support.parse;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;

import java.util.Collection;
import java.util.Date;

/**
 * Static helpers over the Parse SDK: start-up, typed reads that tolerate missing or mistyped
 * columns, copying a row into another class, and exception logging.
 */
public class ParseUtils {

    @NonNull
    private static final Logger L = new Logger("ParseUtils");

    /**
     * The Parse server, on the host ParseSaver resolves before every save.
     */
    private static final String SERVER_URL = "https://parse.backend.example/parse/";

    private static final String APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID", CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    /**
     * Read and written only inside the synchronized initialize, so concurrent first calls cannot
     * both reach Parse.initialize.
     */
    private static boolean sInitialized = false;

    /**
     * Starts Parse with the local datastore enabled (routes, share-site status and spindown results
     * are pinned locally). Parse can be started only once per process, so later calls are ignored.
     */
    public static synchronized void initialize(@NonNull Context context) {
        if (sInitialized) {
            L.w("initialize already initialized");
            return;
        }
        L.i("initialize", SERVER_URL);
        // The local datastore is switched on in the configuration passed at start-up, which is the
        // point where Parse accepts it.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(APPLICATION_ID)
                .clientKey(CLIENT_KEY)
                .server(SERVER_URL)
                .enableLocalDataStore()
                .build());
        // Set only after Parse.initialize returns, so if that call throws, the flag stays false
        // and a later call tries again.
        sInitialized = true;
    }

    /**
     * @return the String at key, or null if missing or not a String
     */
    @Nullable
    public static String getString(@NonNull ParseObject parseObject, @NonNull String key) {
        Object value = parseObject.get(key);
        // A column holding the number 5 gives null here, not "5"; no conversion is attempted.
        return (value instanceof String) ? (String) value : null;
    }

    @NonNull
    public static String getString(@NonNull ParseObject parseObject, @NonNull String key, @NonNull String defaultValue) {
        String value = getString(parseObject, key);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the int at key, or null if missing or not a number
     */
    @Nullable
    public static Integer getInt(@NonNull ParseObject parseObject, @NonNull String key) {
        Object value = parseObject.get(key);
        // Any Number is accepted and narrowed: a stored 3.9 gives 3, and a long beyond int range
        // wraps.
        return (value instanceof Number) ? ((Number) value).intValue() : null;
    }

    public static int getInt(@NonNull ParseObject parseObject, @NonNull String key, int defaultValue) {
        Integer value = getInt(parseObject, key);
        return value != null ? value : defaultValue;
    }

    public static double getDouble(@NonNull ParseObject parseObject, @NonNull String key, double defaultValue) {
        Object value = parseObject.get(key);
        // Integer values are widened, so a stored 7 returns 7.0; anything else, including a
        // numeric String, returns the default.
        return (value instanceof Number) ? ((Number) value).doubleValue() : defaultValue;
    }

    public static boolean getBoolean(@NonNull ParseObject parseObject, @NonNull String key, boolean defaultValue) {
        Object value = parseObject.get(key);
        // Only a real Boolean counts; the string "true" or the number 1 yields the default.
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    @Nullable
    public static Date getDate(@NonNull ParseObject parseObject, @NonNull String key) {
        Object value = parseObject.get(key);
        return (value instanceof Date) ? (Date) value : null;
    }

    @Nullable
    public static ParseGeoPoint getParseGeoPoint(@NonNull ParseObject parseObject, @NonNull String key) {
        Object value = parseObject.get(key);
        return (value instanceof ParseGeoPoint) ? (ParseGeoPoint) value : null;
    }

    /**
     * Creates a new, unsaved object of class newClassName holding every key of src except the
     * excluded ones. The objectId, createdAt and updatedAt of src are not keys, so they are never
     * copied.
     */
    @NonNull
    public static ParseObject copy(@NonNull ParseObject src, @NonNull String newClassName, @NonNull Collection<String> excludedKeys) {
        // The new object has no objectId, so saving it creates a new row rather than updating src.
        ParseObject dst = ParseObject.create(newClassName);
        for (String key : src.keySet()) {
            // Excluded keys are matched by exact name.
            if (excludedKeys.contains(key)) {
                continue;
            }
            Object value = src.get(key);
            // A key whose value is null is left out of dst rather than stored as null.
            if (value != null) {
                dst.put(key, value);
            }
        }
        return dst;
    }

    /**
     * Counts the query's results on the calling thread without throwing.
     *
     * @return the count, or -1 if the query failed
     */
    @WorkerThread
    public static int countQuiet(@NonNull ParseQuery<?> query) {
        try {
            // count runs the query synchronously and blocks until the result arrives, hence the
            // worker-thread requirement.
            return query.count();
        } catch (ParseException e) {
            logParseException(L, "countQuiet", e);
            // -1 keeps a failure distinct from a real count of 0.
            return -1;
        }
    }

    public static void logParseException(@NonNull Logger logger, @NonNull String method, @NonNull ParseException e) {
        // A missing object or a cache miss is an expected outcome of a lookup, not a fault.
        int code = e.getCode();
        if (code == ParseException.OBJECT_NOT_FOUND || code == ParseException.CACHE_MISS) {
            logger.w(method, toString(e));
        } else {
            logger.e(method, toString(e));
        }
    }

    @NonNull
    public static String toString(@Nullable ParseException e) {
        // Accepts null so a callback that received no exception can still log a printable value.
        if (e == null) {
            return "ParseException [none]";
        }
        // For example, code 100 with message "timeout" gives "ParseException [code=100
        // msg=timeout]".
        return "ParseException [code=" + e.getCode() + " msg=" + e.getMessage() + "]";
    }
}
