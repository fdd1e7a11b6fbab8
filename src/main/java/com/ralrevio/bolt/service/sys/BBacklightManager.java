/*
 * Keeps the screen backlight lit while any keyed wake lock is held, by setting the window
 * brightness of the current activity. Each lock maps a BBacklightWakeLock key to an uptime at
 * which it expires. Button presses, config changes and notification callbacks register locks.
 * checkWakeLocks drops expired locks and applies either the on brightness or zero, and onPoll
 * calls it repeatedly so timed locks switch the screen off once they expire. All mutable state
 * lives in one MustLock object whose monitor guards it. setActivity must supply a window before
 * any brightness can be applied.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BBaseFragment;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.sys.BButtonListener;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Manager of the screen backlight.
 */
public class BBacklightManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BBacklightManager");

    /**
     * Bounds for the duration when it changes through configuration: the setting in seconds is
     * multiplied by 1000 and then clamped into this range.
     */
    private static final int BACKLIGHT_DURATION_MIN_MS = 1000; // 1 second
    private static final int BACKLIGHT_DURATION_MAX_MS = 255000; // 255 seconds

    /**
     * Holds the state shared by the poll thread, the listeners and outside callers; the code reads
     * and writes these fields inside synchronized blocks on the single instance ML.
     */
    private class MustLock {

        /**
         * Key is a BBacklightWakeLock value. Value is the uptime in milliseconds at which the lock
         * expires, or Long.MAX_VALUE for a lock that never expires. Registering a key again
         * overwrites its expiry rather than adding a second entry.
         */
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, Long> wakeLocks = new HashMap<>();

        /**
         * Owner of the window whose brightness is changed; while null, checkWakeLocks computes a
         * brightness but cannot apply it.
         */
        @Nullable
        Activity activity;
        /**
         * Window brightness used while any lock is held: 0.20 normally and 1.0 in test mode.
         */
        float onBrightness = 0.20f;
        /**
         * Lifetime of BUTTON and SETTING_SCREEN locks; reloaded from configuration in onStart and
         * when the duration setting changes.
         */
        int durationMs = (int) 5000l;
        /**
         * Set by the first checkWakeLocks call that reaches a window, so the forced 0.2 brightness
         * is applied only once.
         */
        boolean backlightInitWorkaroundComplete = false;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * A non-null activity at once gets the current lock state applied to its window; null only
     * stops later brightness updates.
     */
    public void setActivity(@Nullable Activity activity) {
        L.i("setActivity", (activity != null) ? "set" : "unset");
        synchronized (ML) {
            ML.activity = activity;

            if (activity != null) {
                checkWakeLocks();
            }
        }
    }

    /**
     * Removing a key that is not held does no harm. The re-check runs outside the lock and may
     * turn the screen dark at once if this was the last lock.
     */
    public void deregisterWakeLock(@BBacklightWakeLock.BBacklightWakeLockEnum int backlightWakeLock) {
        synchronized (ML) {
            Long wakeLock = ML.wakeLocks.remove(backlightWakeLock);

            if (wakeLock != null) {
                L.i("deregisterWakeLock", backlightWakeLock);
            }
        }

        checkWakeLocks();
    }

    /**
     * Each poll expires timed locks and re-applies the brightness; on every tenth sequence number
     * (0, 10, 20 …) the held keys are also logged at debug level.
     */
    @Override
    public void onPoll(long seqNum) {
        super.onPoll(seqNum);

        checkWakeLocks();

        if ((seqNum % 10) == 0) {
            synchronized (ML) {
                L.d("===============");

                Set<Integer> keys = ML.wakeLocks.keySet();

                L.d(keys.size(), "Wake Locks");

                for (int key : keys) {
                    L.d("   ", key);
                }

                L.d("===============");
            }
        }
    }

    /**
     * Timed keys get an expiry of now plus durationMs: uptime 10000 with the default 5000 gives
     * 15000. A repeat registration therefore extends the light rather than stacking. A key not
     * listed in the switch is ignored but still triggers a re-check.
     */
    public void registerWakeLock(@BBacklightWakeLock.BBacklightWakeLockEnum int backlightWakeLock) {
        L.i("registerWakeLock", backlightWakeLock);

        synchronized (ML) {
            switch (backlightWakeLock) {
            case BBacklightWakeLock.BUTTON:
            case BBacklightWakeLock.SETTING_SCREEN:
                // Keep the screen on for some time
                ML.wakeLocks.put(backlightWakeLock, TimePeriod.upTimeMs() + ML.durationMs);
                break;
            case BBacklightWakeLock.QR_SCREEN:
            case BBacklightWakeLock.SETTING_ON:
            case BBacklightWakeLock.TEST_MODE:
                // Keep the screen on indefinitely
                ML.wakeLocks.put(backlightWakeLock, Long.MAX_VALUE);
                break;
            }
        }

        checkWakeLocks();
    }

    /**
     * Entering test mode raises the on brightness and calls onStop, which clears all locks and
     * stops the listeners. Leaving it restores 0.20 and calls onStart, which reloads config and
     * registers the mode lock again. The new brightness shows at the next checkWakeLocks that
     * finds a lock held.
     */
    public void testMode(boolean isTestModeActivity) {
        L.i("testMode", isTestModeActivity);

        synchronized (ML) {
            if (isTestModeActivity) {
                ML.onBrightness = 1.0f;
                onStop();
            } else {
                ML.onBrightness = 0.20f;
                onStart();
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BButtonListener mBButtonListener = new BButtonListener(true) {
        @Override
        protected void onButtonEvent(@NonNull BButtonPosition position, @NonNull BButtonAction action) {
            L.i("onButtonEvent", position, action);

            // Only the BUTTON backlight mode (1) reacts to buttons; in ON (0) and OFF (2) button
            // events leave the locks alone.
            switch (BACfgManager.get().getBacklightCfg()) {
            case 0: // ON
            case 2: // OFF
                break;
            case 1: // BUTTON
                // DOWN and each LONG_PRESS_CONTINUE restart the BUTTON timer, so the screen stays
                // lit until durationMs after the last such event.
                switch (action) {
                case DOWN:
                case LONG_PRESS_CONTINUE:
                    registerWakeLock(BBacklightWakeLock.BUTTON);
                    break;
                default:
                    break;
                }
                break;
            }
        }
    };

    @NonNull
    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {

        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BoltCfg.BBoltCfg cfg,
                @Nullable String intentTag) {
            switch (cfg) {
            case BACKLIGHT:
                int backlightCfg = BACfgManager.get().getBacklightCfg();

                L.v("<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg, backlightCfg);

                // Both mode-owned locks are dropped before the new mode's lock is added, so
                // switching from ON to BUTTON replaces the endless SETTING_ON lock with a timed
                // one. Other keys such as QR_SCREEN survive, and in OFF mode only a re-check runs,
                // so they keep the screen lit.
                synchronized (ML) {
                    ML.wakeLocks.remove(BBacklightWakeLock.SETTING_ON);
                    ML.wakeLocks.remove(BBacklightWakeLock.BUTTON);

                    switch (backlightCfg) {
                    case 0: // ON
                        registerWakeLock(BBacklightWakeLock.SETTING_ON);
                        break;
                    case 1: // BUTTON
                        registerWakeLock(BBacklightWakeLock.BUTTON);
                        break;
                    case 2: // OFF
                        checkWakeLocks();
                        break;
                    }
                }

                break;
            case BACKLIGHT_DURATION_SEC:
                synchronized (ML) {
                    // Example: 300 seconds gives 300000 ms, which is clamped to 255000; 0 seconds
                    // gives 0, which is raised to 1000.
                    ML.durationMs = BACfgManager.get().getBacklightDurationSec() * 1000;

                    L.v("<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg, ML.durationMs);

                    if (ML.durationMs > BACKLIGHT_DURATION_MAX_MS) {
                        L.e("onBoltCfgChanged duration too big", ML.durationMs);
                        ML.durationMs = BACKLIGHT_DURATION_MAX_MS;
                    } else if (ML.durationMs < BACKLIGHT_DURATION_MIN_MS) {
                        L.e("onBoltCfgChanged duration too small", ML.durationMs);
                        ML.durationMs = BACKLIGHT_DURATION_MIN_MS;
                    }
                }

                // Starts a BUTTON lock with the new duration whatever the backlight mode is.
                registerWakeLock(BBacklightWakeLock.BUTTON);
                break;
            default:
                break;
            }
        }
    };

    @NonNull
    protected final BHomeActivity.Listener mBHomeActivityListener = new BHomeActivity.Listener() {

        @Override
        protected void onNotificationShown() {
            // Notifications light the screen only in BUTTON mode; ON mode already holds SETTING_ON
            // after onStart, and OFF mode adds nothing.
            if (BACfgManager.get().getBacklightCfg() == 1) { // BUTTON
                registerWakeLock(BBacklightWakeLock.BUTTON);
            }
        }

    };

    @NonNull
    protected final BBaseFragment.Listener mBBaseFragmentListener = new BBaseFragment.Listener() {

        @Override
        protected void onBannerNotificationShown() {
            // Same rule as for home-activity notifications, applied to banner notifications from
            // fragments.
            if (BACfgManager.get().getBacklightCfg() == 1) { // BUTTON
                registerWakeLock(BBacklightWakeLock.BUTTON);
            }
        }

    };

    // ///////////////////////////////////////////////////////////////////////////////////////
    // StdManager
    // ///////////////////////////////////////////////////////////////////////////////////////

    public BBacklightManager(@NonNull Context context) {
        super(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");

        Context context = getContext();

        mBButtonListener.start(context);
        mBCfgManagerListener.start(context);

        synchronized (ML) {
            BACfgManager cfgManager = BACfgManager.get();

            // durationMs is loaded before the BUTTON lock is registered below, so that lock's
            // expiry uses the configured length.
            ML.durationMs = cfgManager.getBacklightDurationSec() * 1000;

            // Locks are cleared and rebuilt from the stored mode, so locks from before a stop or a
            // test-mode switch do not carry over.
            ML.wakeLocks.clear();

            switch (cfgManager.getBacklightCfg()) {
            case 0: // ON
                registerWakeLock(BBacklightWakeLock.SETTING_ON);
                break;
            case 1: // BUTTON
                registerWakeLock(BBacklightWakeLock.BUTTON);
                break;
            case 2: // OFF
                break;
            }
        }

        // Applies the rebuilt state before the notification listeners start.
        checkWakeLocks();

        mBHomeActivityListener.start(context);
        mBBaseFragmentListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");

        mBButtonListener.stop();
        mBCfgManagerListener.stop();

        // Clearing the locks does not touch the window; the brightness stays at its last value
        // until checkWakeLocks runs again.
        synchronized (ML) {
            ML.wakeLocks.clear();
        }

        mBHomeActivityListener.stop();
        mBBaseFragmentListener.stop();
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // //////////////////////////////////////////////////////////////////////////

    private void checkWakeLocks() {

        // Zero turns the backlight off; the value stays zero unless some unexpired lock remains.
        float screenBrightness = 0.00f;

        Window window = null;

        synchronized (ML) {
            // Expired entries are removed through the iterator, which avoids a
            // ConcurrentModificationException during iteration. An entry expiring at 15000 goes
            // once uptime reaches 15000; Long.MAX_VALUE entries never do.
            Iterator<Map.Entry<Integer, Long>> it = ML.wakeLocks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Long> entry = it.next();

                if (entry != null) {
                    Integer key = entry.getKey();
                    Long value = entry.getValue();

                    if ((value != null) && (TimePeriod.upTimeMs() >= value)) {
                        L.i("checkWakeLocks wakeLock expired", key);
                        it.remove();
                    }
                }
            }

            if (ML.wakeLocks.size() > 0) {
                screenBrightness = ML.onBrightness; // Non-zero value
            }

            // Returning here leaves backlightInitWorkaroundComplete unset, so the forced first
            // brightness waits until an activity is present.
            if (ML.activity == null) {
                L.e("checkWakeLocks", screenBrightness, "FAILED - no activity");
                return;
            }

            // The first update always sets a non-zero brightness (backlight init workaround)
            if (!ML.backlightInitWorkaroundComplete) {
                // Overrides the computed value once, even with no lock held, so the first
                // brightness ever applied is 0.2 rather than zero.
                screenBrightness = 0.2f;
                ML.backlightInitWorkaroundComplete = true;
            }

            // The window is fetched under the lock, but its attributes are set after the lock is
            // released, so window calls never run while ML is held.
            window = ML.activity.getWindow();
        }

        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            // setAttributes is called with the changed params because editing the returned object
            // alone does not update the window.
            if (layoutParams != null) {
                layoutParams.screenBrightness = screenBrightness;
                window.setAttributes(layoutParams);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Singleton
    // //////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private static BBacklightManager sInstance;

    @NonNull
    public static synchronized BBacklightManager get() {
        // Fetches the instance registered with StdApp on the first call and caches it; the
        // synchronized method keeps concurrent first calls from racing.
        if (sInstance == null)
            sInstance = StdApp.getManager(BBacklightManager.class);

        return sInstance;
    }

}
