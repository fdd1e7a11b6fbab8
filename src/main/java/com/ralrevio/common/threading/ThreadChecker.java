/*
 * Helpers that tell whether the caller is on the main thread and log an error when work meant for
 * a worker thread runs there.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * An assortment of threading related functions.
 */
public class ThreadChecker {

    @NonNull
    private static final Logger L = new Logger("ThreadChecker");

    public static void assertWorker() {
        if (ThreadChecker.isOnMainThread()) {
            // Logs instead of throwing, so execution continues.
            L.es("Calling workout thread functions on main thread!!!!");
        }
    }

    public static boolean isOnMainThread() {
        final Looper looper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();
        // Threads without a Looper get null from myLooper and count as not on the main thread.
        return looper != null && looper.equals(mainLooper);
    }

}
