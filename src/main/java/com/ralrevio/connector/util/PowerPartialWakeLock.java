/*
 * Wraps one Android partial wake lock per instance, created on the first acquire from the
 * context's PowerManager and tagged with the given name. Every method locks the private MustLock
 * object, so all threads see one consistent wakeLock reference. Acquire skips the platform call
 * when the lock is already held, so a single release undoes any number of acquires.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;

/**
 * Utility that manages a partial wake lock {@link PowerManager#PARTIAL_WAKE_LOCK}
 */
public class PowerPartialWakeLock {

    /**
     * Serves as the monitor for every method and holds the lazily created lock. Its wakeLock field
     * stays null until an acquire obtains a PowerManager.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final String mName;

    @NonNull
    private final String mTag;

    private static class MustLock {

        @Nullable
        PowerManager.WakeLock wakeLock;

    }

    public PowerPartialWakeLock(@NonNull String name) {
        mName = name;
        mTag = "PowerPartialWakeLock-" + mName;
    }

    /**
     * acquire a partial wake lock keeping the cpu on
     *
     * @param context used to obtain the PowerManager
     * @return true if acquired
     */
    public boolean acquire(@NonNull Context context) {
        synchronized (ML) {
            if (ML.wakeLock == null) {
                final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    Log.e(mTag, "acquire no PowerManager");
                    return false;
                }

                ML.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName);
                if (ML.wakeLock == null) {
                    Log.e(mTag, "acquire newWakeLock FAILED");
                    return false;
                }
            }

            // Checking isHeld first keeps the reference-counted platform lock at a single acquire,
            // so one later release frees it.
            if (ML.wakeLock.isHeld()) {
                Log.v(mTag, "acquire already acquired");
                return true;
            }

            Log.i(mTag, "acquire");

            ML.wakeLock.acquire();

            return true;
        }
    }

    /**
     * Brings the lock to the requested state. Java monitors are reentrant, so the nested calls
     * that lock ML again do not block.
     */
    public void acquire(@NonNull Context context, boolean acquire) {
        synchronized (ML) {
            if (isHeld() == acquire) {
                Log.v(mTag, "acquire", acquire, "nothing to do");
                return;
            }

            if (acquire) {
                acquire(context);
            } else {
                release();
            }
        }
    }

    public boolean isHeld() {
        synchronized (ML) {
            if (ML.wakeLock == null) return false;
            return ML.wakeLock.isHeld();
        }
    }

    public void release() {
        synchronized (ML) {
            if (ML.wakeLock == null) {
                Log.w(mTag, "release never acquired");
                return;
            }

            if (!ML.wakeLock.isHeld()) {
                Log.v(mTag, "release already released");
                return;
            }

            Log.i(mTag, "release");

            ML.wakeLock.release();
        }
    }

}
