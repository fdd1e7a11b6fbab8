/*
 * Holds process-wide static state for a fixed set of StdManager instances. init records the
 * Application context and the value provider, indexes each manager under its own class and its
 * superclasses, and then starts everything. start launches the managers, a Poller that drives
 * onPoll, a HandlerThreadPoster that drives onPollBg and the idle counter, and the exit listener.
 * When the idle counter reaches its limit, exit broadcasts an intent that the exit listener turns
 * into stop. init may run only once, and most other entry points throw until it has.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A singleton that makes use of a dedicated Handler Thread (not the android ui thread) to periodically poll the {@link StdManager}s
 * and also provides a means for other threads to execute a runnable on the handler thread.
 */
public final class StdApp {

    private static final Logger L = new Logger("StdApp");

    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    /**
     * Maps every class from a manager's concrete type up to, but not including, StdManager or
     * StdManagerWithService, so a lookup by a registered superclass finds the same manager.
     * sManagers keeps registration order for start, stop, polling and memory callbacks.
     */
    @NonNull
    private static final Map<Class<? extends StdManager>, StdManager> sManagerLookup = new HashMap<>();
    @NonNull
    private static final Collection<StdManager> sManagers = new ArrayList<>();

    @NonNull
    private static final Poller sPoller = new Poller(1000, "StdApp") {

        @Override
        protected void onPoll() {
            long secondsSinceStart = sPoller.getPollCountSec();
            for (StdManager manager : sManagers) {
                manager.onPoll(secondsSinceStart);
            }
        }
    };

    /**
     * Defaults to 600 seconds (10 × 60). A value of -1 turns the idle check off.
     */
    private static final AtomicLong sIdleTimeoutSec = new AtomicLong(10 * 60);

    /**
     * Number of seconds the app has been idle since the last reset
     */
    private static final AtomicLong sIdleTimeSec = new AtomicLong(0);

    @NonNull
    private static final HandlerThreadPoster sHandlerThreadPoster = new HandlerThreadPoster("StdApp") {

        @Override
        protected void onPoll(long timeMs) {
            long secondsSinceStart = timeMs / 1000;
            for (StdManager manager : sManagers) {
                manager.onPollBg(secondsSinceStart);
            }
            checkIdleTimeout();
        }
    };

    @SuppressLint("StaticFieldLeak")
    @NonNull
    private static final StdAppExitListener mStdAppExitListener = new StdAppExitListener() {

        @Override
        protected void onExit() {
            L.d("<< StdAppExitListener onExit");
            stop();
        }
    };

    /**
     * The default provider reports every CRUX as not sourced. init replaces it only when given a
     * non-null provider.
     */
    @NonNull
    private static StdValue.IStdValueProvider sStdValueProvider = new StdValue.IStdValueProvider() {

        @NonNull
        @Override
        public StdValue getValue(@NonNull CruxDefn crux) {
            return StdValue.NotSourced(crux);
        }
    };

    public static void exit() {
        if (sContext == null) {
            throw new IllegalStateException("Forgot to call init()");
        }
        L.i("exit");
        StdAppExitListener.sendExitIntent(sContext);
    }

    @NonNull
    public static Context getContext() {
        return sContext;
    }

    @NonNull
    public static <T extends StdManager> T getManager(@NonNull Class<T> clazz) {
        if (sContext == null) {
            throw new IllegalStateException("Forgot to call init()");
        }

        StdManager stdManager = sManagerLookup.get(clazz);
        if (stdManager == null) {
            throw new AssertionError("Forgot to add StdManager " + clazz.getSimpleName());
        }
        return clazz.cast(stdManager);
    }

    /**
     * Returns the provider's {@link StdValue} for the provided CRUX, or a not-sourced value if it has none.
     */
    @NonNull
    public static StdValue getValue(@NonNull CruxDefn crux) {
        StdValue stdValue = sStdValueProvider.getValue(crux);
        return stdValue != null ? stdValue : StdValue.NotSourced(crux);
    }

    @NonNull
    public static StdValue.IStdValueProvider getValueProvider() {
        return sStdValueProvider;
    }

    public static void init(@NonNull Application app, @Nullable StdValue.IStdValueProvider provider,
                            @NonNull StdManager... managers) {
        L.i("init");

        if (sContext != null) {
            throw new IllegalStateException("Already started");
        }

        sContext = app;

        if (provider != null) {
            sStdValueProvider = provider;
        }

        // Walks up the class hierarchy. For example, Foo extends Bar extends StdManager registers
        // both Foo and Bar, and a second manager that also extends Bar fails because put returns
        // the earlier entry.
        for (StdManager manager : managers) {
            sManagers.add(manager);
            Class clazz = manager.getClass();
            while (!clazz.equals(StdManager.class) && !clazz.equals(StdManagerWithService.class)) {
                if (sManagerLookup.put(clazz, manager) != null) {
                    throw new AssertionError("StdManager registered multiple times " + clazz.getSimpleName());
                }
                L.i("start register manager", clazz.getSimpleName());
                clazz = clazz.getSuperclass();
            }
        }
        start();

        // Only onTrimMemory is forwarded to managers; the other two callbacks just log.
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                L.i("onConfigurationChanged", newConfig);
            }

            @Override
            public void onLowMemory() {
                L.i("onLowMemory");
            }

            @Override
            public void onTrimMemory(int level) {
                L.i("onTrimMemory", ToString.trimMemoryLevel(level));
                for (StdManager manager : sManagers) {
                    manager.onTrimMemory(level);
                }
            }
        });
    }

    @Nullable
    public static <T extends StdManager> T optManager(@NonNull Class<T> clazz) {
        if (sContext == null) {
            return null;
        }
        StdManager stdManager = sManagerLookup.get(clazz);
        return stdManager == null ? null : clazz.cast(stdManager);
    }

    public static void post(@NonNull Runnable r) {
        sHandlerThreadPoster.post(r);
    }

    /**
     * Resets the idle time so that the idle time will be equal to 0 seconds
     */
    public static void resetIdleTime() {
        sIdleTimeSec.set(0);
    }

    public static void setIdleTimeoutSec(int idleTimeoutSec) {
        sIdleTimeoutSec.set(idleTimeoutSec);
    }

    static void start() {
        if (sContext == null) {
            throw new IllegalStateException("Forgot to call init()");
        }

        if (sPoller.isPolling()) {
            L.i("start already started");
            return;
        }

        L.i("start", sManagers.size(), "managers");

        // Every manager gets start before any gets onAllStarted, so onAllStarted can rely on all
        // the others having started. Polling begins only after both passes.
        for (StdManager manager : sManagers) {
            manager.start();
        }
        for (StdManager manager : sManagers) {
            manager.onAllStarted();
        }

        sPoller.start();
        resetIdleTime();

        sHandlerThreadPoster.start();
        sHandlerThreadPoster.startPolling(1000);

        mStdAppExitListener.start(sContext);

        logAvailableMemory(sContext);
        // Zeroed again because the background poller is already running and may have advanced the
        // counter during the steps above.
        resetIdleTime();
    }

    /**
     * Both pollers are halted before the managers stop, the reverse of the order used in start.
     */
    static void stop() {
        if (sContext == null) {
            throw new IllegalStateException("Forgot to call init()");
        }

        if (!sPoller.isPolling()) {
            L.i("stop already stopped");
            return;
        }

        L.i("stop", sManagers.size(), "managers");

        sPoller.stop();

        sHandlerThreadPoster.stop();

        for (StdManager manager : sManagers) {
            manager.stop();
        }

        mStdAppExitListener.stop();
        resetIdleTime();
    }

    /**
     * Runs once per background tick. getAndIncrement returns the old count, so with a timeout of
     * 600 the 601st tick after a reset (count 600) calls exit. Progress is logged at 30, 60, 90
     * and so on.
     */
    private static void checkIdleTimeout() {
        long timeoutSec = sIdleTimeoutSec.get();
        if (timeoutSec == -1) {
            return;
        }
        long idleTimeSec = sIdleTimeSec.getAndIncrement(); // Always increment
        if (idleTimeSec >= timeoutSec) {
            L.w("checkIdleTimeout idle timeout reached", idleTimeSec);
            exit();
        } else if (idleTimeSec >= 30 && idleTimeSec % 30 == 0) {
            L.v("checkIdleTimeout idle time", idleTimeSec, "of", timeoutSec);
        }
    }

    @SuppressLint("NewApi")
    private static void logAvailableMemory(@NonNull Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager == null)
            return;

        activityManager.getMemoryInfo(memoryInfo);

        // Divides bytes by 1,000,000, giving decimal megabytes; 2,500,000,000 bytes logs as 2500.
        L.i("logAvailableMemory availMem", memoryInfo.availMem / 1000000);
        L.i("logAvailableMemory totalMem", memoryInfo.totalMem / 1000000);
    }
}
