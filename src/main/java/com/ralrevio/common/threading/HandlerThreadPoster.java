/*
 * Owns one background HandlerThread and its Handler, which start creates and stop tears down, and
 * lets callers post work to it. All mutable state lives in MustLock and is read or changed only
 * under synchronized (ML). startPolling works only after start and adds a Poller on the same
 * Looper that calls the onPoll hook with elapsed poll time in milliseconds. stop ends polling
 * before quitting the thread, and a later start builds a fresh thread.
 */
package com.ralrevio.common.threading;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

public class HandlerThreadPoster {

    @NonNull
    private static final Logger L = new Logger("HandlerThreadPoster");

    /**
     * Fields guarded by the ML monitor; all three are null while stopped.
     */
    private static class MustLock {
        HandlerThread handlerThread;
        android.os.Handler handler;
        Poller poller;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final String mName;

    private final int mPriority;

    /**
     * Defaults to background priority.
     */
    public HandlerThreadPoster(@NonNull String name) {
        mName = name;
        mPriority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    public HandlerThreadPoster(@NonNull String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Nullable
    public android.os.Handler getHandler() {
        synchronized (ML) {
            return ML.handler;
        }
    }

    @Nullable
    public Looper getLooper() {
        synchronized (ML) {
            if (ML.handlerThread != null) {
                return ML.handlerThread.getLooper();
            } else {
                return null;
            }
        }
    }

    public boolean isStarted() {
        synchronized (ML) {
            return ML.handlerThread != null;
        }
    }

    public boolean post(Runnable r) {
        synchronized (ML) {
            // Returns false without queuing whenever start has not run or stop has run since.
            if (ML.handler != null) {
                return ML.handler.post(r);
            } else {
                L.e("post no handler");
                return false;
            }
        }
    }

    public boolean postDelayed(Runnable r, long delayMs) {
        synchronized (ML) {
            if (ML.handler != null) {
                return ML.handler.postDelayed(r, delayMs);
            } else {
                L.e("post no handler");
                return false;
            }
        }
    }

    @NonNull
    public HandlerThreadPoster start() {
        synchronized (ML) {
            if (ML.handlerThread == null) {
                ML.handlerThread = new HandlerThread(mName, mPriority);
                ML.handlerThread.start();
                // getLooper blocks until the new thread has prepared its Looper, so the Handler
                // binds to a live loop before start returns.
                ML.handler = new android.os.Handler(ML.handlerThread.getLooper());
            } else {
                L.w("start already started");
            }
            return this;
        }
    }

    public void startPolling(int pollTimeMs) {
        // Read before taking the lock; null means start has not run, so no poller is created.
        final Looper looper = getLooper();

        if (looper == null) {
            Logger.assert_("Forget to call start()");
            return;
        }

        synchronized (ML) {
            if (ML.poller != null) {
                L.d("startPolling", pollTimeMs, "already enabled");
                return;
            }

            L.d("startPolling", pollTimeMs);

            // The Poller runs on this thread's Looper, so onPoll executes on the background
            // thread. getPollCountMs is poll count × interval, not measured time.
            ML.poller = new Poller(pollTimeMs, looper, mName) {
                @Override
                protected void onPoll() {
                    HandlerThreadPoster.this.onPoll(getPollCountMs());
                }
            };
            ML.poller.start();
        }
    }

    public void stop() {
        synchronized (ML) {
            // Polling stops first, so the Poller's callbacks are removed before the thread quits.
            stopPolling();

            if (ML.handlerThread != null) {
                // quit drops messages still queued, so pending posts never run.
                ML.handlerThread.quit();

                ML.handlerThread = null;
                ML.handler = null;
            } else {
                L.w("stop already stopped");
            }
        }
    }

    public void stopPolling() {
        synchronized (ML) {
            if (ML.poller == null) {
                L.d("stopPolling already stopped");
                return;
            }

            ML.poller.stop();
            ML.poller = null;
        }
    }

    /**
     * Hook for subclasses that runs on the handler thread at each poll; by default it does
     * nothing.
     */
    protected void onPoll(long pollCountMs) {

    }
}
