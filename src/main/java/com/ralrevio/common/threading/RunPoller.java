/*
 * Adapts Poller to a Runnable. The poll interval, looper and id go to the Poller base, and each
 * poll ends in onPoll, which runs the stored Runnable.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Poller that runs a Runnable on each poll.
 */
public class RunPoller extends Poller {

    @NonNull
    private final Runnable mRunnable;

    public RunPoller(int pollTimeMs, @NonNull Looper looper, @NonNull String id, @NonNull Runnable runnable) {
        super(pollTimeMs, looper, id);
        mRunnable = runnable;
    }

    @Override
    protected void onPoll() {
        // Runs on the thread of the looper passed to the constructor, and exceptions are not
        // caught here.
        mRunnable.run();
    }

    /**
     * A poller whose Runnable runs on the main looper every pollTimeMs once started.
     */
    @NonNull
    public static RunPoller main(int pollTimeMs, @NonNull String id, @NonNull Runnable runnable) {
        return new RunPoller(pollTimeMs, Looper.getMainLooper(), id, runnable);
    }
}
