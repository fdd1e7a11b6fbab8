package com.ralrevio.common.net;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves host names ahead of use, retrying on failure.
 * <p>
 * Successful resolutions are remembered so that a host is not resolved
 * again within a short period.
 */
public class HostResolver {

    private final static Logger L = new Logger("HostResolver");

    private static final int MAX_ATTEMPTS = 5;

    private static final int WAIT_AFTER_FAIL_MS = 1000;

    /**
     * Maps each host name to the TimePeriod.upTimeMs of its last successful resolution. Failures
     * are never stored, so a failing host is retried on every call. Guarded by its own lock.
     */
    @NonNull private static final Map<String, Long> sCache = new HashMap<>();

    /**
     * Blocking call to resolve a hostname, recording when it was resolved.
     *
     * Because this call blocks until it resolved the host or bails out after
     * MAX_ATTEMPTS failed resolution attempts it should always be called from
     * a worker thread.
     */
    @WorkerThread
    public static void resolveHost(@NonNull String host) {

        // This call can block for the lookups plus up to 5 × 1000 ms of sleeps, so it must not run
        // on the main thread.
        ThreadChecker.assertWorker();

        // Make sure that we only resolve a host once if it was previously
        // resolved within the recent past
        if (isRecentlyResolved(host)) {
            L.v("resolveHost", host, "resolved recently");
            return;
        }

        // Makes up to 5 lookups, with a 1 s pause after every failure including the last. The
        // method returns normally either way, so callers cannot tell success from failure.
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {

                // The real work is here
                final InetAddress inetAddress = InetAddress.getByName(host);

                int onAttempt = attempt + 1;

                if (onAttempt == 1) {
                    L.v("resolveHost", host, "resolved to", inetAddress, "on first attempt");
                } else {
                    L.w("resolveHost", host, "resolved to", inetAddress, "on attempt", onAttempt);
                }

                synchronized (sCache) {
                    // Stored only on success, with the same clock that isRecentlyResolved compares
                    // against.
                    sCache.put(host, TimePeriod.upTimeMs());
                }

                return; // Resolution OK
            } catch (UnknownHostException e) {
                L.w("resolveHost UnknownHostException", host, "resolution failed on attempt", attempt + 1);

                try {
                    Thread.sleep(WAIT_AFTER_FAIL_MS);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public interface ResolveListener {
        void onComplete();
    }

    /**
     * Resolve the hostname. If called from the main thread the resolution is done
     * on a worker thread and the listener is called back on the main thread;
     * otherwise it is done and called back directly on the calling thread.
     * <p>
     * If the calling thread has no Looper nothing is done.
     *
     * @param host     The hostname to resolve
     * @param listener Called when resolution is done (even if it failed)
     */
    public static void resolveHostSafe(@NonNull String host, @NonNull ResolveListener listener) {

        // A recent hit calls the listener at once on the caller's thread, even on the main thread.
        if (isRecentlyResolved(host)) {
            L.v("resolveHost", host, "resolved recently");
            listener.onComplete();
            return;
        }

        final Looper looper = Looper.myLooper();

        // Without a Looper the listener is never called.
        if (looper == null) {
            L.e("resolveHostSafe no looper");
            return; // No loop - give up
        }

        // On the main thread, resolution runs on the AsyncTask pool and onPostExecute delivers
        // onComplete back on the main thread. Any other Looper thread blocks here.
        if (looper.equals(Looper.getMainLooper())) {

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    resolveHost(host); // Long operation
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    listener.onComplete();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            resolveHost(host);
            listener.onComplete();
        }
    }

    //*************************************************************************************************
    // Helpers
    //*************************************************************************************************

    /**
     * Don't resolve if the host name has been resolved within the past
     * 20 seconds.
     */
    private static boolean isRecentlyResolved(@NonNull String host) {
        // See if the host has been resolved recently
        synchronized (sCache) {

            Long lastResolved = sCache.get(host);

            if (lastResolved != null) {
                // The window is 20000 ms, that is 20 s from the last success.
                if (!TimePeriod.upTimeHasElapsed(lastResolved, 20000)) {
                    return true;
                }
            }
        }
        return false;
    }

}
