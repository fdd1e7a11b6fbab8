package com.ralrevio.support.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

/**
 * Base class for application managers.
 * <p>
 * Managers with {@code poll} functionality must implement {@link #onPoll(long)}
 * and {@link #onPollBg(long)} (optional)
 */
public abstract class StdManager {

    @NonNull
    private final Context mContext;

    private boolean mStarted;

    protected StdManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Idempotent. onStart runs once per start, and the flag is set only after it returns, so a
     * throwing onStart leaves the manager not started.
     */
    final void start() {
        if (!mStarted) {
            onStart();
            mStarted = true;
        }
    }

    /**
     * Idempotent. onStop runs only if the manager was started.
     */
    final void stop() {
        if (mStarted) {
            onStop();
            mStarted = false;
        }
    }

    /**
     * Hook for when all managers have run their onStart() methods.
     */
    public void onAllStarted() {
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    @NonNull
    protected String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    /**
     * Hook for application poll
     */
    public void onPoll(long pollSequence) {
    }

    /**
     * Hook for background poll
     */
    protected void onPollBg(long pollSequence) {
    }

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * Indicates that the Android System has decided to trim memory.
     */
    public void onTrimMemory(int level) {
    }

}
