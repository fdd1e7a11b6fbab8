/*
 * Watches speed and power before a session starts and raises a single start-reminder notification
 * once either moving average reaches its threshold. Each poll feeds the current known values into
 * the averages under a shared lock and stops after the first trigger. Any session event or the
 * start of recovery disables the reminder, clears the averages and detaches the session listener.
 * A broadcast action can set the enabled flag again.
 */
package com.ralrevio.bolt.service.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

@SuppressWarnings("WeakerAccess")
public class BStartReminderManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BStartReminderManager");

    /**
     * 10 kph is about 2.78 m/s. Speeds are compared in m/s, because readings are fed into the
     * average unconverted and converted to kph only for the trigger label.
     */
    private static final double SPEED_THRESHOLD_MPS = Speed.kph_to_mps(10);
    private static final double POWER_THRESHOLD_WATTS = 50;

    /**
     * The averages and the enabled flag are only touched while synchronized on this object. Polls,
     * listener callbacks and the broadcast receiver can run on different threads.
     */
    private static class MustLock {
        @NonNull
        final MovAvg maSpeed = new MovAvg(5000);

        @NonNull
        final MovAvg maPower = new MovAvg(5000);

        /**
         * Starts enabled, so polling begins watching as soon as the manager runs.
         */
        boolean enabled = true;
    }

    @NonNull
    private final MustLock ML = new MustLock();


    public BStartReminderManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Only clears the flag; unlike the listener's own disable, it leaves the averages and the
     * session listener as they are.
     */
    public void disable() {
        L.i("disable");
        synchronized (ML) {
            ML.enabled = false;
        }
    }

    @Override
    public void onPoll(long pollSequence) {
        synchronized (ML) {
            if (!ML.enabled)
                return;

            final StdValue speedValue = StdApp.getValue(CruxDefn.instant(CruxDataType.SPEED));
            // When there is no known value, nothing is added for this poll.
            final StdValue.Known speedKnown = speedValue.asKnown(true);
            if (speedKnown != null) {
                long timeMs = speedKnown.getTimeMs();
                final Double value = speedKnown.getValue();
                // The fallback passed to getIfFull is 0, which is below both thresholds, so any
                // time the average is not available the check cannot trip.
                final double avg = ML.maSpeed.add(timeMs, value).getIfFull(CruxAvgType.AVG, 0);
                if (avg >= SPEED_THRESHOLD_MPS) {
                    // The label uses the instant reading, not the average: for example 12.4 kph
                    // gives "SPD12".
                    final String trigger = "SPD" + Math.round(Speed.mps_to_kph(value));
                    L.i("onPoll speed tripped", trigger);
                    notifyStartReminder(trigger);
                    ML.enabled = false; // Done upon first trigger
                    // Returning here skips the power sample for this poll, because the reminder is
                    // already finished.
                    return;
                }
            }

            final StdValue powerValue = StdApp.getValue(CruxDefn.instant(CruxDataType.POWER));
            final StdValue.Known powerKnown = powerValue.asKnown(true);
            if (powerKnown != null) {
                long timeMs = powerKnown.getTimeMs();
                final Double value = powerKnown.getValue();
                final double avg = ML.maPower.add(timeMs, value).getIfFull(CruxAvgType.AVG, 0);
                if (avg >= POWER_THRESHOLD_WATTS) {
                    // For example, an instant reading of 183.6 W gives "PWR184".
                    final String trigger = "PWR" + Math.round(value);
                    L.i("onPoll power tripped", trigger);
                    notifyStartReminder(trigger);
                    ML.enabled = false; // Done upon first trigger
                }
            }
        }
    }

    @Override
    protected void onStart() {
        Context context = getContext();
        mStdSessionManagerListener.start(context);
        mTestReceiver.start(context);
    }

    @Override
    protected void onStop() {
        mStdSessionManagerListener.stop();
        mTestReceiver.stop();
    }

    private void notifyStartReminder(@NonNull String trigger) {
        StdSessionManager sm = StdSessionManager.get();
        final boolean live = sm.isLive();
        final boolean recovering = sm.isRecovering();
        // If a session is live or recovering, the reminder is dropped and an error is logged. The
        // caller still disables itself either way.
        if (live || recovering) {
            L.e("notifyStartReminder", trigger, "called when live=" + live, "recovering=" + recovering);
        } else {
            L.i("notifyStartReminder", trigger);
            BNotifManager.get().notifyStartReminder(trigger);
        }
    }

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onRecoveryStarted() {
            L.i("onRecoveryStarted, disable");
            disable();
        }

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId workoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            // Every session event disables, whatever its type.
            L.i("onSessionEvent", event, "disabling");
            disable();
        }

        // Disables the reminder for good: clears the averages and stops listening to sessions
        private void disable() {
            L.i("disable");
            synchronized (ML) {
                ML.enabled = false;
                ML.maSpeed.reset();
                ML.maPower.reset();
                // The listener stops itself from inside its own callback while holding the lock,
                // so later session events are no longer delivered.
                BStartReminderManager.this.mStdSessionManagerListener.stop();
            }
        }
    };


    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        private static final String PREFIX = "com.ralrevio.bolt.service.session.BStartReminderManager.";

        private static final String ENABLE = PREFIX + "ENABLE";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(ENABLE);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            // ENABLE sets only the flag. The averages keep their contents, and a session listener
            // that has been stopped is not restarted.
            if (action.equals(ENABLE)) {
                synchronized (ML) {
                    ML.enabled = true;
                }
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // GLOBAL
    //
    /////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static synchronized BStartReminderManager get() {
        // Lazily fetched from the StdApp registry; the method is synchronized so that the first
        // call creates a single instance.
        if (sInstance == null) {
            sInstance = StdApp.getManager(BStartReminderManager.class);
        }
        return sInstance;
    }

    @SuppressLint("StaticFieldLeak")
    private static BStartReminderManager sInstance;

}
