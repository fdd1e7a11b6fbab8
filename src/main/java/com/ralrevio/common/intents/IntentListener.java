/*
 * Keeps one receiver per listener and the start context, both guarded by the listener's own lock.
 * After stop() the listener can be started again with a new filter. The static helpers pack arrays
 * under fixed extra keys and unpack them, returning empty arrays when the key is absent.
 */
package com.ralrevio.common.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * Base for broadcast listeners. start() builds the filter from populateFilter and registers
 * mReceiver through registerReceiver; each matching broadcast is passed to onReceive with its
 * action. Subclasses choose where the receiver is registered (process-local or global).
 */
public abstract class IntentListener {

    private static final Logger L = new Logger("IntentListener");

    /**
     * These keys are shared by the create and extract helpers, so an intent built by
     * createIntegerIntent is read back only by extractIntegers.
     */
    private static final String EXTRA_INTEGERS = "com.ralrevio.common.intents.IntentListener.integers";
    private static final String EXTRA_BOOLEANS = "com.ralrevio.common.intents.IntentListener.booleans";
    private static final String EXTRA_STRINGS = "com.ralrevio.common.intents.IntentListener.strings";
    private static final String EXTRA_BITMAPS = "com.ralrevio.common.intents.IntentListener.bitmaps";

    /**
     * The same object is used across every start and stop, so registering and unregistering always
     * refer to one receiver.
     */
    @NonNull
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, or one without an action, is logged and dropped, which keeps
            // onReceive's parameters non-null.
            if (intent == null || intent.getAction() == null) {
                L.e("onReceive intent without action", intent);
                return;
            }
            IntentListener.this.onReceive(intent.getAction(), intent);
        }
    };

    /**
     * Non-null exactly while started, so it also serves as the started flag.
     */
    @Nullable
    private Context mStartContext;

    /**
     * The context passed to start(), or null when not started.
     */
    @Nullable
    protected synchronized Context getStartContext() {
        return mStartContext;
    }

    public synchronized boolean isStarted() {
        return mStartContext != null;
    }

    /**
     * Receives only intents that matched the filter built by populateFilter.
     */
    protected abstract void onReceive(@NonNull String action, @NonNull Intent intent);

    protected abstract void populateFilter(@NonNull IntentFilter filter);

    /**
     * Must register mReceiver with the given filter, and getStartContext() is already set when
     * this runs.
     */
    protected abstract void registerReceiver(@NonNull IntentFilter intentFilter);

    /**
     * Runs from stop() while the start context is still set.
     */
    protected abstract void unregisterReceiver();

    /**
     * Does nothing if already started.
     */
    public synchronized void start(@NonNull Context context) {
        // A second start keeps the first context and filter and does not register again.
        if (mStartContext != null) {
            L.w("start already started", getClass().getSimpleName());
            return;
        }
        // Set before registerReceiver so that subclasses can read it there.
        mStartContext = context;
        final IntentFilter filter = new IntentFilter();
        populateFilter(filter);
        registerReceiver(filter);
    }

    /**
     * Does nothing if not started. The start context stays readable until the receiver is
     * unregistered.
     */
    public synchronized void stop() {
        if (mStartContext == null) {
            return;
        }
        try {
            // The context is cleared even when unregistering throws, so the listener can still be
            // started again.
            unregisterReceiver();
        } catch (IllegalArgumentException e) {
            L.e("stop unregisterReceiver", e);
        }
        // After this, a broadcast that is already being delivered sees getStartContext() return
        // null, and subclasses must allow for that.
        mStartContext = null;
    }

    // ////////////////////////////
    // ///// STATIC METHODS //////
    // //////////////////////////

    @NonNull
    public static Intent createBitmapIntent(@NonNull String action, @NonNull Bitmap... bitmaps) {
        final Intent intent = new Intent(action);
        // Bitmap is Parcelable, so the array is stored as a Parcelable array extra.
        intent.putExtra(EXTRA_BITMAPS, bitmaps);
        return intent;
    }

    @NonNull
    public static Intent createBooleanIntent(@NonNull String action, @NonNull boolean... booleans) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_BOOLEANS, booleans);
        return intent;
    }

    @NonNull
    public static Intent createIntegerIntent(@NonNull String action, @NonNull int... integers) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_INTEGERS, integers);
        return intent;
    }

    @NonNull
    public static Intent createStringIntent(@NonNull String action, @NonNull String... strings) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STRINGS, strings);
        return intent;
    }

    /**
     * The values given to createBooleanIntent, or an empty array if the intent has none.
     */
    @NonNull
    public static boolean[] extractBooleans(@NonNull Intent intent) {
        final boolean[] values = intent.getBooleanArrayExtra(EXTRA_BOOLEANS);
        // Each miss returns a new empty array, so callers can iterate without a null check.
        return values != null ? values : new boolean[0];
    }

    /**
     * The values given to createIntegerIntent, or an empty array if the intent has none.
     */
    @NonNull
    public static int[] extractIntegers(@NonNull Intent intent) {
        final int[] values = intent.getIntArrayExtra(EXTRA_INTEGERS);
        return values != null ? values : new int[0];
    }

    /**
     * The values given to createStringIntent, or an empty array if the intent has none.
     */
    @NonNull
    public static String[] extractStrings(@NonNull Intent intent) {
        final String[] values = intent.getStringArrayExtra(EXTRA_STRINGS);
        return values != null ? values : new String[0];
    }
}
