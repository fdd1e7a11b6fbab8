package com.ralrevio.common.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.crux.utility.CruxLogger;

import java.text.DecimalFormat;

/**
 * Logging helper class that wraps the stock Android logger and is centrally controlled by a global log level.
 *
 * private static final Logger L = new Logger(TAG);
 */
public class Logger {

    private static final String TAG = "Logger";

    public interface Provider {
        @NonNull
        String getLogPrefix();
    }

    /**
     * Wraps a fixed string so both setPrefix overloads share mPrefix. A caller-supplied Provider
     * is asked again on every message, so its prefix can change between messages.
     */
    private class ProviderInstance implements Provider {
        @NonNull final String prefix;

        public ProviderInstance(@NonNull String prefix) {
            this.prefix = prefix;
        }

        @Override
        @NonNull
        public String getLogPrefix() {
            return prefix;
        }
    }

    /**
     * DecimalFormat is not thread-safe, and buildMsg is static, so every use locks on this shared
     * instance.
     */
    @NonNull private final static DecimalFormat DF2 = new DecimalFormat("0.00");

    @NonNull private final String mTag;
    /**
     * -1 is below every android.util.Log level (VERBOSE is 2), so by default only the shared
     * system level filters messages.
     */
    private int mLocalLogLevel = -1;
    /**
     * Shared by all instances. It starts at WARN, so d, i and v print nothing until setLogLevel
     * lowers it.
     */
    private static int sSysLogLevel = android.util.Log.WARN;
    private static boolean sThrowOnAssert = false;

    @Nullable
    private Provider mPrefix;

    /**
     * Spaces in the tag are replaced with hyphens.
     *
     * @param tag Text that you want to appear in the tag field of the LogCat view.
     */
    public Logger(@NonNull final String tag) {
        // A single space has no special meaning in the replaceAll regex, so every space becomes a
        // hyphen: "My Tag" becomes "My-Tag".
        mTag = tag.replaceAll(" ", "-");
    }

    /**
     * Log a DEBUG message
     *
     * @param msg objects to be logged
     */
    public synchronized void d(@NonNull Object... msg) {
        // A message prints only when both the shared level and this instance's level allow it, so
        // the stricter of the two wins.
        if ((sSysLogLevel <= android.util.Log.DEBUG) && (mLocalLogLevel <= android.util.Log.DEBUG)) {
            String s = buildMsg(mPrefix, msg);
            android.util.Log.d(mTag, s);
        }
    }

    /**
     * Log DEBUG message if cond true, Log ERROR message if cond false
     *
     * @param cond condition that dictates how msg gets logged
     * @param msg objects to be logged
     */
    public synchronized void de(boolean cond, @NonNull Object... msg) {
        if (cond)
            d(msg);
        else
            e(msg);
    }

    @NonNull
    public synchronized Logger disable() {
        android.util.Log.i(TAG, "disable");
        // 999 is above every android.util.Log level, so all level checks on mLocalLogLevel fail
        // until setLocalLogLevel is called again.
        mLocalLogLevel = 999;
        return this;
    }

    /**
     * Log an ERROR message
     * @param msg objects to be logged
     */
    public synchronized void e(@NonNull Object... msg) {
        if ((sSysLogLevel <= android.util.Log.ERROR) && (mLocalLogLevel <= android.util.Log.ERROR)) {
            String s = buildMsg(mPrefix, msg);
            android.util.Log.e(mTag, s);
        }
    }

    /**
     * Log an ERROR message with a stack dump
     * @param msg objects to be logged
     */
    public synchronized void es(@NonNull Object... msg) {
        e(msg);
        // The exception is created only so printStackTrace shows the current call stack. It never
        // leaves this method.
        try {
            throw new Exception("Logger Stack Trace");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @NonNull
    public synchronized String getTag() {
        return mTag;
    }

    /**
     * Log an INFO msg
     *
     * @param msg msg to be logged
     */
    public synchronized void i(@NonNull Object... msg) {
        if ((sSysLogLevel <= android.util.Log.INFO) && (mLocalLogLevel <= android.util.Log.INFO)) {
            String s = buildMsg(mPrefix, msg);
            android.util.Log.i(mTag, s);
        }
    }

    /**
     * Log INFO message if cond true, Log ERROR message if cond false
     *
     * @param cond condition that dictates how msg gets logged
     * @param msg objects to be logged
     */
    public synchronized void ie(boolean cond, @NonNull Object... msg) {
        if (cond)
            i(msg);
        else
            e(msg);
    }

    /**
     * Returns true if logLevel is set to verbose in system and locally within this instance.
     *
     * Note: verbose is the most spammy log level
     *
     * @return true if verbose logging is on
     */
    public synchronized boolean isv() {
        return (sSysLogLevel <= android.util.Log.VERBOSE) && (mLocalLogLevel <= android.util.Log.VERBOSE);
    }

    /**
     * Log INFO msg if cond true, Log Warn msg if cond false
     *
     * @param cond condition that dictates how msg gets logged
     * @param msg objects to be logged
     */
    public synchronized void iw(boolean cond, @NonNull Object... msg) {
        if (cond)
            i(msg);
        else
            w(msg);
    }

    /**
     * Change the log level used within this instance only.
     * This applies in addition to the System log level.
     *
     * @param logLevel logging level : Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR
     */
    @NonNull
    public synchronized Logger setLocalLogLevel(int logLevel) {
        // Logged under the class TAG, not this instance's tag, and directly through
        // android.util.Log, so no level check applies.
        android.util.Log.i(TAG, "setLocalLogLevel " + logLevel);
        mLocalLogLevel = logLevel;
        return this;
    }

    @NonNull
    public synchronized Logger setPrefix(@NonNull Provider prefix) {
        mPrefix = prefix;
        return this;
    }

    @NonNull
    public synchronized Logger setPrefix(@NonNull String prefix) {
        mPrefix = new ProviderInstance(prefix);
        return this;
    }

     /**
     * Log an VERBOSE message.
     *
     * @param msg msg to be logged
     */
    public synchronized void v(@NonNull Object... msg) {
        // Uses the same check as isv(), so callers can test isv() before building costly
        // arguments.
        if (isv()) {
            String s = buildMsg(mPrefix, msg);
            android.util.Log.v(mTag, s);
        }
    }

    /**
     * Log VERBOSE message if cond true, Log ERROR message if cond false
     *
     * @param cond condition that dictates how msg gets logged
     * @param msg objects to be logged
     */
    public synchronized void ve(boolean cond, @NonNull Object... msg) {
        if (cond)
            v(msg);
        else
            e(msg);
    }

    /**
     * Log a WARN msg
     *
     * @param msg msg to be logged
     */
    public synchronized void w(@NonNull Object... msg) {
        if ((sSysLogLevel <= android.util.Log.WARN) && (mLocalLogLevel <= android.util.Log.WARN)) {
            String s = buildMsg(mPrefix, msg);
            android.util.Log.w(mTag, s);
        }
    }

    /**
     * Log WARN msg if cond true, Log Error msg if cond false
     *
     * @param cond condition that dictates how msg gets logged
     * @param msg objects to be logged
     */
    public synchronized void we(boolean cond, @NonNull Object... msg) {
        if (cond)
            w(msg);
        else
            e(msg);
    }

    /**
     * Much like JUnit we can assert that a boolean condition is true, if it is false then the
     * failed assertion is logged via the ERROR log level, and an AssertionError is thrown
     * only if throw-on-assert is enabled.
     *
     *
     * @param condition an asserted condition
     * @param args message to be logged if assertion failed
     */
    public static synchronized void assertTrue(boolean condition, @NonNull Object... args) {

        if (condition)
            return; // Assertion succeeded

        // There is no instance here, so no prefix is added, and the tag is always "ASSERT".
        String msg = buildMsg(null, args);

        android.util.Log.e("ASSERT", msg);

        // The failure is logged before the throw, so it is recorded whether or not the
        // AssertionError is raised.
        if (sThrowOnAssert) {
            throw new AssertionError(msg);
        }
    }

    /**
     * Log a failed assertion
     *
     * @param msg msg to be logged
     */
    public static synchronized void assert_(@NonNull Object... msg) {
        assertTrue(false, msg);
    }

    /**
     * Create a log message from an almost arbitrary number of objects, separated by spaces
     * and prefixed with the thread id and the optional prefix.
     *
     * If any of the objects are a double or float two decimal places will be shown.
     *
     *
     * @param msg  objects to be logged
     * @return a log message
     */
    public static String buildMsg(@Nullable Provider prefix, @NonNull Object... msg) {
        // Example: buildMsg(null, "speed", 3.14159, 7) on thread 12 gives "[12] speed 3.14 7".
        // Null elements print as "null", and an empty msg gives just "[12]".
        final StringBuilder sb = new StringBuilder();

        sb.append("[").append(Thread.currentThread().getId()).append("] ");

        if (prefix!=null) {
            sb.append("[").append(prefix.getLogPrefix()).append("] ");
        }

        for (final Object o : msg) {
            // Only boxed Double and Float are rounded to two places. Other numbers such as
            // BigDecimal go through String.valueOf.
            if ((o instanceof Double) || (o instanceof Float)) {
                synchronized (DF2) {
                    sb.append(DF2.format(o)).append(" ");
                }
            } else {
                sb.append(String.valueOf(o)).append(" ");
            }
        }

        // Drops the space after the last item. Whitespace at the end of the last item is lost too.
        return sb.toString().trim();
    }

    public synchronized static int getLogLevel() {
        return sSysLogLevel;
    }

    /**
     * Change the system log level
     *
     * @param logLevel verbose or debug or info or warn or error
     */
    public synchronized static void setLogLevel(int logLevel) {
        android.util.Log.i(TAG, "setLogLevel " + logLevel);
        sSysLogLevel = logLevel;
        CruxLogger.setLogLevel(sSysLogLevel);
    }

    public synchronized static boolean isThrowOnAssert() {
        return sThrowOnAssert;
    }

    public synchronized static void setThrowOnAssert(boolean throwOnAssert) {
        android.util.Log.i(TAG, "sThrowOnAssert " + throwOnAssert);
        sThrowOnAssert = throwOnAssert;
    }
}
