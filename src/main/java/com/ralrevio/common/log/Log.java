package com.ralrevio.common.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Application logger that forwards to {@link android.util.Log} when the level is enabled by
 * {@link Logger#getLogLevel()}.
 */
public class Log {

    private final static boolean DEBUG_BUILD = false;

    /**
     * These mirror the android.util.Log values, where VERBOSE is lowest and ERROR highest. A
     * message is sent when Logger.getLogLevel() is at or below its level.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Send a {@link #VERBOSE} log message if that level is enabled.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                occurs.
     * @param message The message you would like logged.
     */
    public static void v(@NonNull String tag, @Nullable Object message) {
        // The message is built only after the level check, so toString is never called on
        // arguments when VERBOSE is disabled.
        if (Logger.getLogLevel() <= VERBOSE) {
            String msg = fixMsg(message);
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * Send a {@link #VERBOSE} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     */
    public static void v(@NonNull String tag, @Nullable Object o0, @Nullable Object o1) {
        // The two parts are joined with a space. A null part prints as "null".
        if (Logger.getLogLevel() <= VERBOSE) {
            String msg = fixMsg(o0, o1);
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * Send a {@link #VERBOSE} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     */
    public static void v(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2) {
        // This is the same level check as the single-message form. Only the number of joined parts
        // differs.
        if (Logger.getLogLevel() <= VERBOSE) {
            String msg = fixMsg(o0, o1, o2);
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * Send a {@link #VERBOSE} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     * @param o3  Item to concat after o2
     */
    public static void v(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                         @Nullable Object o3) {
        // Four parts are joined in order with single spaces between them.
        if (Logger.getLogLevel() <= VERBOSE) {
            String msg = fixMsg(o0, o1, o2, o3);
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * Send a {@link #VERBOSE} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     * @param o3  Item to concat after o2
     * @param o4  Item to concat after o3
     */
    public static void v(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                         @Nullable Object o3, @Nullable Object o4) {
        // This is the only five-part overload. Other levels accept at most four parts.
        if (Logger.getLogLevel() <= VERBOSE) {
            String msg = fixMsg(o0, o1, o2, o3, o4);
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * Send a {@link #VERBOSE} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #VERBOSE} log message if true otherwise {@link #ERROR}.
     * @param message   The message you would like logged.
     */
    public static void ve(@NonNull String tag, boolean condition, @Nullable Object message) {
        // The ERROR branch still goes through the level check in e. A level set above ERROR
        // suppresses both branches.
        if (condition) {
            v(tag, message);
        } else {
            e(tag, message);
        }
    }

    /**
     * Send a {@link #VERBOSE} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #VERBOSE} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     */
    public static void ve(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1) {
        // The condition picks the level before any string is built. Building happens only inside v
        // or e.
        if (condition) {
            v(tag, o0, o1);
        } else {
            e(tag, o0, o1);
        }
    }

    /**
     * Send a {@link #VERBOSE} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #VERBOSE} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     * @param o2        Item to concat after o1
     */
    public static void ve(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1,
                          @Nullable Object o2) {
        // Three parts are forwarded unchanged, so they join the same way in either branch.
        if (condition) {
            v(tag, o0, o1, o2);
        } else {
            e(tag, o0, o1, o2);
        }
    }

    /**
     * Send a {@link #VERBOSE} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #VERBOSE} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     * @param o2        Item to concat after o1
     * @param o3        Item to concat after o2
     */
    public static void ve(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1,
                          @Nullable Object o2, @Nullable Object o3) {
        // There is no five-part ve because e has no five-part overload.
        if (condition) {
            v(tag, o0, o1, o2, o3);
        } else {
            e(tag, o0, o1, o2, o3);
        }
    }

    /**
     * Send a {@link #DEBUG} log message if that level is enabled.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                occurs.
     * @param message The message you would like logged.
     */
    public static void d(@NonNull String tag, @Nullable Object message) {
        // DEBUG messages are sent when the level is VERBOSE or DEBUG.
        if (Logger.getLogLevel() <= DEBUG) {
            String msg = fixMsg(message);
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Send a {@link #DEBUG} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     */
    public static void d(@NonNull String tag, @Nullable Object o0, @Nullable Object o1) {
        // Two parts are joined with one space, so ("rssi", -54) logs "rssi -54".
        if (Logger.getLogLevel() <= DEBUG) {
            String msg = fixMsg(o0, o1);
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Send a {@link #DEBUG} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     */
    public static void d(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2) {
        // Three parts are joined with spaces only after the DEBUG check passes.
        if (Logger.getLogLevel() <= DEBUG) {
            String msg = fixMsg(o0, o1, o2);
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Send a {@link #DEBUG} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     * @param o3  Item to concat after o2
     */
    public static void d(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                         @Nullable Object o3) {
        // Four parts are joined with spaces only after the DEBUG check passes.
        if (Logger.getLogLevel() <= DEBUG) {
            String msg = fixMsg(o0, o1, o2, o3);
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Send a {@link #INFO} log message if that level is enabled.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                occurs.
     * @param message The message you would like logged.
     */
    public static void i(@NonNull String tag, @Nullable Object message) {
        // INFO messages are sent when the level is VERBOSE, DEBUG or INFO.
        if (Logger.getLogLevel() <= INFO) {
            String msg = fixMsg(message);
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * Send a {@link #INFO} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     */
    public static void i(@NonNull String tag, @Nullable Object o0, @Nullable Object o1) {
        // Two parts are joined with a space after the INFO check.
        if (Logger.getLogLevel() <= INFO) {
            String msg = fixMsg(o0, o1);
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * Send a {@link #INFO} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     */
    public static void i(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2) {
        // Three parts are joined with spaces after the INFO check.
        if (Logger.getLogLevel() <= INFO) {
            String msg = fixMsg(o0, o1, o2);
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * Send a {@link #INFO} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     * @param o3  Item to concat after o2
     */
    public static void i(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                         @Nullable Object o3) {
        // Four parts are joined with spaces after the INFO check.
        if (Logger.getLogLevel() <= INFO) {
            String msg = fixMsg(o0, o1, o2, o3);
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * Send a {@link #INFO} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #INFO} log message if true otherwise {@link #ERROR}.
     * @param message   The message you would like logged.
     */
    public static void ie(@NonNull String tag, boolean condition, @Nullable Object message) {
        // If INFO is filtered out but ERROR is not, only the failing case appears in the log.
        if (condition) {
            i(tag, message);
        } else {
            e(tag, message);
        }
    }

    /**
     * Send a {@link #INFO} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #INFO} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     */
    public static void ie(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1) {
        // The two parts go to the chosen level unchanged.
        if (condition) {
            i(tag, o0, o1);
        } else {
            e(tag, o0, o1);
        }
    }

    /**
     * Send a {@link #INFO} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #INFO} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     * @param o2        Item to concat after o1
     */
    public static void ie(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1,
                          @Nullable Object o2) {
        // The three parts go to the chosen level unchanged.
        if (condition) {
            i(tag, o0, o1, o2);
        } else {
            e(tag, o0, o1, o2);
        }
    }

    /**
     * Send a {@link #INFO} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #INFO} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     * @param o2        Item to concat after o1
     * @param o3        Item to concat after o2
     */
    public static void ie(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1,
                          @Nullable Object o2, @Nullable Object o3) {
        // The four parts go to the chosen level unchanged.
        if (condition) {
            i(tag, o0, o1, o2, o3);
        } else {
            e(tag, o0, o1, o2, o3);
        }
    }

    /**
     * Send a {@link #WARN} log message if that level is enabled.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                occurs.
     * @param message The message you would like logged.
     */
    public static void w(@NonNull String tag, @Nullable Object message) {
        // WARN messages are sent when the level is WARN or lower.
        if (Logger.getLogLevel() <= WARN) {
            String msg = fixMsg(message);
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * Send a {@link #WARN} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     */
    public static void w(@NonNull String tag, @Nullable Object o0, @Nullable Object o1) {
        // Two parts are joined with a space after the WARN check.
        if (Logger.getLogLevel() <= WARN) {
            String msg = fixMsg(o0, o1);
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * Send a {@link #WARN} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     */
    public static void w(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2) {
        // Three parts are joined with spaces after the WARN check.
        if (Logger.getLogLevel() <= WARN) {
            String msg = fixMsg(o0, o1, o2);
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * Send a {@link #WARN} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     * @param o3  Item to concat after o2
     */
    public static void w(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                         @Nullable Object o3) {
        // Four parts are joined with spaces after the WARN check.
        if (Logger.getLogLevel() <= WARN) {
            String msg = fixMsg(o0, o1, o2, o3);
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * Send a {@link #ERROR} log message if that level is enabled.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                occurs.
     * @param message The message you would like logged.
     */
    public static void e(@NonNull String tag, @Nullable Object message) {
        // Even ERROR is filtered. A level value above ERROR silences every method here.
        if (Logger.getLogLevel() <= ERROR) {
            String msg = fixMsg(message);
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Send a {@link #ERROR} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     */
    public static void e(@NonNull String tag, @Nullable Object o0, @Nullable Object o1) {
        // Two parts are joined with a space after the ERROR check.
        if (Logger.getLogLevel() <= ERROR) {
            String msg = fixMsg(o0, o1);
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Send a {@link #ERROR} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     */
    public static void e(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2) {
        // Three parts are joined with spaces after the ERROR check.
        if (Logger.getLogLevel() <= ERROR) {
            String msg = fixMsg(o0, o1, o2);
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Send a {@link #ERROR} log message if that level is enabled.
     *
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *            occurs.
     * @param o0  The message you would like logged.
     * @param o1  Item to concat after o0
     * @param o2  Item to concat after o1
     * @param o3  Item to concat after o2
     */
    public static void e(@NonNull String tag, @Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                         @Nullable Object o3) {
        // Four parts are joined with spaces after the ERROR check.
        if (Logger.getLogLevel() <= ERROR) {
            String msg = fixMsg(o0, o1, o2, o3);
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Send a {@link #DEBUG} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #DEBUG} log message if true otherwise {@link #ERROR}.
     * @param message   The message you would like logged.
     */
    public static void de(@NonNull String tag, boolean condition, @Nullable Object message) {
        // If DEBUG is filtered out but ERROR is not, only the failing case appears in the log.
        if (condition) {
            d(tag, message);
        } else {
            e(tag, message);
        }
    }

    /**
     * Send a {@link #DEBUG} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #DEBUG} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     */
    public static void de(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1) {
        // The two parts go to the chosen level unchanged.
        if (condition) {
            d(tag, o0, o1);
        } else {
            e(tag, o0, o1);
        }
    }

    /**
     * Send a {@link #DEBUG} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #DEBUG} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     * @param o2        Item to concat after o1
     */
    public static void de(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1,
                          @Nullable Object o2) {
        // The three parts go to the chosen level unchanged.
        if (condition) {
            d(tag, o0, o1, o2);
        } else {
            e(tag, o0, o1, o2);
        }
    }

    /**
     * Send a {@link #DEBUG} or {@link #ERROR} log message.
     *
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call
     *                  occurs.
     * @param condition Send {@link #DEBUG} log message if true otherwise {@link #ERROR}.
     * @param o0        The message you would like logged.
     * @param o1        Item to concat after o0
     * @param o2        Item to concat after o1
     * @param o3        Item to concat after o2
     */
    public static void de(@NonNull String tag, boolean condition, @Nullable Object o0, @Nullable Object o1,
                          @Nullable Object o2, @Nullable Object o3) {
        // The four parts go to the chosen level unchanged.
        if (condition) {
            d(tag, o0, o1, o2, o3);
        } else {
            e(tag, o0, o1, o2, o3);
        }
    }

    /**
     * Logs a stack trace without causing the exception;
     */
    public static void stackTrace() {
        try {
            // Throwing and catching locally captures the caller's stack. It is printed to standard
            // error with no level check.
            throw new Exception("Log Stack Trace");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * @return true if the {@link #VERBOSE} log level is enabled.
     */
    public static boolean isv() {
        // Callers can test this before doing costly work to prepare VERBOSE arguments.
        return Logger.getLogLevel() <= VERBOSE;
    }

    //*******************************************************************************************
    // Internals
    //*******************************************************************************************

    @NonNull
    private static String fixMsg(@Nullable Object message) {
        // Concatenating with "" turns null into "null" instead of throwing.
        return message + "";
    }

    @NonNull
    private static String fixMsg(@Nullable Object o0, @Nullable Object o1) {
        // Null parts print as "null", so ("a", null) gives "a null".
        return o0 + " " + o1;
    }

    @NonNull
    private static String fixMsg(@Nullable Object o0, @Nullable Object o1, @Nullable Object o2) {
        return o0 + " " + o1 + " " + o2;
    }

    @NonNull
    private static String fixMsg(@Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                                 @Nullable Object o3) {
        return o0 + " " + o1 + " " + o2 + " " + o3;
    }

    @NonNull
    private static String fixMsg(@Nullable Object o0, @Nullable Object o1, @Nullable Object o2,
                                 @Nullable Object o3, @Nullable Object o4) {
        // Five parts give four separators, as in "a b c d e".
        return o0 + " " + o1 + " " + o2 + " " + o3 + " " + o4;
    }
}
