/*
 * Runs onPoll repeatedly at a fixed interval on a Handler's Looper. Each run checks the running
 * flag, bumps pollCount and schedules the next run, then calls onPoll outside the ML lock. stop
 * clears the flag and removes the pending run. start resets the count to 0, so getPollCountMs
 * measures intervals since the last start, not wall time. Public methods lock the Poller first and
 * then ML.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.support.annotation.NonNull;

public abstract class Poller {

    private static class MustLock {
        long pollCount = 0;
        int pollTimeMs;
        boolean running = false;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            final boolean running;

            synchronized (ML) {
                running = ML.running;

                if (running) {
                    ML.pollCount++;
                    // Scheduled before onPoll runs, so the period stays pollTimeMs unless onPoll
                    // itself takes longer than that.
                    schedulePoll();
                }
            }

            if (running)
                onPoll();
        }
    };

    @NonNull
    private final Handler mPollHandler;

    @Deprecated
    public Poller(int pollTimeMs) {
        this.ML.pollTimeMs = pollTimeMs;
        // Uses the current thread's Looper, like the id-only constructor.
        this.mPollHandler = new Handler("Poller");
    }

    public Poller(int pollTimeMs, @NonNull Looper looper, @NonNull String id) {
        this.ML.pollTimeMs = pollTimeMs;
        this.mPollHandler = new Handler(looper, id);
    }

    public Poller(int pollTimeMs, @NonNull String id) {
        this.ML.pollTimeMs = pollTimeMs;
        this.mPollHandler = new Handler(id);
    }

    public synchronized long getPollCount() {
        synchronized (ML) {
            return ML.pollCount;
        }
    }

    /**
     * E.g. 5 polls at 200 ms gives 1000; getPollCountSec then gives 1 by integer division.
     */
    public synchronized long getPollCountMs() {
        synchronized (ML) {
            return ML.pollCount * ML.pollTimeMs;
        }
    }

    public synchronized long getPollCountSec() {
        return getPollCountMs() / 1000;
    }

    public synchronized boolean isPolling() {
        synchronized (ML) {
            return ML.running;
        }
    }

    protected abstract void onPoll();

    public synchronized void resetPollCount() {
        synchronized (ML) {
            ML.pollCount = 0;
        }
    }

    public synchronized void restart() {
        restart(false);
    }

    public synchronized void restart(boolean immediate) {
        synchronized (ML) {
            stop();
            start(immediate);
        }
    }

    /**
     * Restarting applies the new interval at once and also resets the poll count to 0.
     */
    public synchronized void setPollTimeMs(int pollTimeMs) {
        synchronized (ML) {
            ML.pollTimeMs = pollTimeMs;
            restart();
        }
    }

    public synchronized boolean start() {
        return start(false);
    }

    public synchronized boolean start(boolean immediate) {
        synchronized (ML) {
            if (ML.running)
                return false;
            else {
                ML.running = true;
                ML.pollCount = 0;

                // Posts the first run now, so onPoll sees count 1 without waiting a full interval.
                if (immediate) {
                    mPollHandler.post(mPollRunnable);
                } else {
                    schedulePoll();
                }
            }

            return true;
        }
    }

    public synchronized boolean stop() {
        synchronized (ML) {
            final boolean wasRunning;
            wasRunning = ML.running;
            ML.running = false;
            mPollHandler.removeCallbacks(mPollRunnable);
            return wasRunning;
        }
    }

    private void schedulePoll() {
        synchronized (ML) {
            // Removing first leaves only the newly delayed run in the queue.
            mPollHandler.removeCallbacks(mPollRunnable);
            mPollHandler.postDelayed(mPollRunnable, ML.pollTimeMs);
        }
    }
}
