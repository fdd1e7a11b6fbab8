/*
 * Tracks a spindown run on a SpinDown capability and rebroadcasts its progress as local intents
 * keyed by sensor id. The capability reports through mSpinDownListener, and onPoll keeps a timeout
 * and watches wheel speed. Both move mState through READY, SPINUP, SPINDN, COMPLETE and FAILED.
 * mStartTime is shared by the callbacks and onPoll as the reference point for the timeout, and
 * mResult keeps the last completed result. Callers start a run with startSpinDown and then see the
 * result through getState and getResult, or through a subclass of the nested Listener registered
 * for the broadcasts.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Processor for the Crux SpinDown Capability
 */
public class StdSpinDownProcessor extends StdProcessor {

    /**
     * State of the spindown process
     */
    public enum State {
        /**
         * COMPLETE and FAILED are end states, READY is the idle state, and SPINUP and SPINDN are
         * the two running phases.
         */
        COMPLETE, FAILED, READY, SPINDN, SPINUP;

        /**
         * Callbacks and onPoll use this to decide whether a run is active; only the two running
         * phases count.
         */
        public boolean inProgress() {
            return this == SPINUP || this == SPINDN;
        }
    }

    @NonNull
    private static final Logger L = new Logger("StdSpinDownProcessor");

    @NonNull
    private static final CruxDefn SPEED_BIKE_DEFN = CruxDefn.instant(CruxDataType.SPEED_BIKE);

    @NonNull
    private final SpinDown mCap;

    @NonNull
    private State mState = State.READY;

    /**
     * Registered with the capability in the constructor; each callback updates mState and
     * mStartTime and then broadcasts.
     */
    @NonNull
    private final SpinDown.Listener mSpinDownListener = new SpinDown.Listener() {

        @Override
        public void onSpindownComplete(@NonNull SpinDown.SpinDownResult result) {
            // Completion is accepted only while a run is active, so a late or repeated report
            // after a timeout, failure or stopSpinDown is only logged.
            if (mState.inProgress()) {
                L.v("<< SpinDown onSpindownComplete", result, "in", mState);
                mResult = result;
                mState = State.COMPLETE;
                Listener.notifySpinDownComplete(getContext(), getSensorId(), result);
            } else {
                L.w("<< SpinDown onSpindownComplete", result, "unexpected in", mState);
            }
        }

        @Override
        public void onSpindownFailed(@NonNull SpinDown.ErrorCode errCode) {
            // As with completion, a failure report outside a running phase leaves state and
            // mResult unchanged.
            if (mState.inProgress()) {
                L.w("<< SpinDown onSpindownFailed", errCode, "in", mState);
                mState = State.FAILED;
                mStartTime = null;
                Listener.notifySpinDownFailed(getContext(), getSensorId());
            } else {
                L.w("<< SpinDown onSpindownFailed", errCode, "unexpected in", mState);
            }
        }

        @Override
        public void onSpindownStarted() {
            L.i("<< SpinDown onSpindownStarted");
            // Unlike the other callbacks, this sets SPINUP whatever the current state is, and it
            // restarts the timeout clock.
            mState = State.SPINUP;
            mStartTime = TimeInstant.now();
            Listener.notifySpinDownStarted(getContext(), getSensorId());
        }

        @Override
        public void onSpindownStateChanged() {
            L.i("<< SpinDown onSpindownStateChanged");
            // Moves to SPINDN and restarts the clock but sends no broadcast; only onPoll sends the
            // speed-reached broadcast.
            mState = State.SPINDN;
            mStartTime = TimeInstant.now();
        }
    };

    @Nullable
    private SpinDown.SpinDownResult mResult;

    @Nullable
    private TimeInstant mStartTime;

    public StdSpinDownProcessor(@NonNull Parent parent, @NonNull SpinDown cap) {
        super(parent);
        mCap = cap;
        // The listener stays registered for the life of this processor; no call here removes it.
        mCap.addListener(mSpinDownListener);
    }

    public void abortSpindown() {
        mCap.abortSpindown();
    }

    @Nullable
    public SpinDown.SpinDownResult getResult() {
        return mResult;
    }

    @NonNull
    public State getState() {
        return mState;
    }

    /**
     * @return target speed for spindown, or null if it can't be determined.
     */
    @Nullable
    public Speed getTargetSpeed() {
        return mCap.getSpindownTargetSpeed();
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);

        // Only running phases are supervised; in READY, COMPLETE or FAILED a poll does nothing
        // beyond the superclass.
        if (mState.inProgress()) {
            if (mStartTime == null) {
                // Covers a state set without a clock, so the timeout has a base.
                mStartTime = TimeInstant.now();
            }

            // 9 * 60 * 1000 = 540000 ms. While the wheel is above target speed the clock is reset
            // on every poll, so this measures time since the last fast reading, not since the
            // start.
            if (mStartTime.getAgeMs() > 9 * 60 * 1000L) {
                // 9 minute timeout
                L.e("onPoll timeout");
                mState = State.FAILED;
                Listener.notifySpinDownFailed(getContext(), getSensorId());
            } else {
                // The current bike speed is read from the app-wide value store, not from the
                // capability; with no known value the poll neither advances the phase nor resets
                // the clock.
                StdValue.Known known = StdApp.getValue(SPEED_BIKE_DEFN).asKnown(false);

                if (known != null) {
                    Speed currSpeed = Speed.fromMps(known.getValue());

                    // Used when the capability cannot give a target speed.
                    double targetSpeedKph = 37;
                    Speed targetSpeed = mCap.getSpindownTargetSpeed();
                    if (targetSpeed != null) {
                        targetSpeedKph = targetSpeed.asKph();
                    }

                    // For example, with the 37 kph default a reading of 38 kph counts as above
                    // target and 37 kph does not.
                    boolean aboveTargetSpeed = currSpeed.asKph() > targetSpeedKph;
                    if (aboveTargetSpeed) {
                        // Spining above target speed
                        if (mState == State.SPINUP) {
                            mState = State.SPINDN;
                            Listener.notifySpinDownSpeedReached(getContext(), getSensorId());
                        }
                        L.v("onPoll still above speed", targetSpeedKph);
                        mStartTime = TimeInstant.now(); // keep resetting start time while speed > target speed
                    }
                }
            }
        }
    }

    /**
     * Returns false without sending if a run is active. On success the state stays as it was until
     * the capability calls onSpindownStarted.
     */
    public boolean startSpinDown() {
        if (mState.inProgress()) {
            L.e("startSpindown already in progress");
            return false;
        }

        boolean sendStartSpindown = mCap.sendStartSpinDown();

        if (sendStartSpindown) {
            L.i("startSpindown sendStartSpinDown OK");
        } else {
            L.e("startSpindown sendStartSpindown FAILED");
            // A failed send ends in FAILED with a broadcast, the same as a failure reported by the
            // capability.
            mState = State.FAILED;
            Listener.notifySpinDownFailed(getContext(), getSensorId());
        }

        return sendStartSpindown;
    }

    public void stopSpinDown() {
        L.i("stopSpinDown");
        // Only resets local state; the capability is not told. Later callbacks for the old run are
        // then ignored, except onSpindownStarted and onSpindownStateChanged.
        mState = State.READY;
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn defn) {
        // This processor publishes no values for any definition.
        return null;
    }

    @Override
    public String toString() {
        return "StdSpinDownProcessor []";
    }

    /**
     * Subclass and override the empty on* methods to receive the broadcasts; the static notify
     * methods are the only senders, and they are used by the outer class.
     */
    public static class Listener extends LocalIntentListener {

        private static final String STARTED = " com.ralrevio.bolt.processors.BSpinDownProcessor.Listener.STARTED";

        private static final String COMPLETE = "com.ralrevio.bolt.processors.BSpinDownProcessor.Listener.COMPLETE";

        private static final String FAILED = "com.ralrevio.bolt.processors.BSpinDownProcessor.Listener.FAILED";

        private static final String SPEED_REACHED = " com.ralrevio.bolt.processors.BSpinDownProcessor.Listener.SPEED_REACHED";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(STARTED);
            filter.addAction(COMPLETE);
            filter.addAction(FAILED);
            filter.addAction(SPEED_REACHED);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case STARTED:
                    // STARTED, SPEED_REACHED and FAILED carry only the sensor id, read back with
                    // extractIntegers in the form that notifyInteger writes.
                    onSpinDownStarted(extractIntegers(intent)[0]);
                    break;
                case SPEED_REACHED:
                    onSpinDownSpeedReached(extractIntegers(intent)[0]);
                    break;
                case COMPLETE:
                    // The result reads each field from the intent when it is called, so missing
                    // extras give 0 for numbers and null for strings.
                    onSpinDownComplete(intent.getIntExtra("sensorId", 0), new SpinDown.SpinDownResult() {
                        @Override
                        public String getFirmwareVersion() {
                            return intent.getStringExtra("version");
                        }

                        @Override
                        public int getResultOffset() {
                            return intent.getIntExtra("offset", 0);
                        }

                        @Override
                        public float getResultTemp() {
                            return intent.getFloatExtra("temp", 0f);
                        }

                        @Override
                        public float getResultTime() {
                            return intent.getFloatExtra("time", 0f);
                        }

                        @Override
                        public String getSerialNumber() {
                            return intent.getStringExtra("serial");
                        }
                    });
                    break;
                case FAILED:
                    onSpinDownFailed(extractIntegers(intent)[0]);
                    break;
            }
        }

        protected void onSpinDownStarted(int sensorId) {
        }

        protected void onSpinDownSpeedReached(int sensorId) {
        }

        protected void onSpinDownComplete(int sensorId, @NonNull SpinDown.SpinDownResult result) {
        }

        protected void onSpinDownFailed(int sensorId) {
        }

        private static void notifySpinDownComplete(@NonNull Context ctx, int sensorId, @NonNull SpinDown.SpinDownResult result) {
            // Copies every result field into extras under the keys that onReceive reads back for
            // COMPLETE.
            Intent intent = new Intent(COMPLETE);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("version", result.getFirmwareVersion());
            intent.putExtra("offset", result.getResultOffset());
            intent.putExtra("temp", result.getResultTemp());
            intent.putExtra("time", result.getResultTime());
            intent.putExtra("serial", result.getSerialNumber());

            sendLocalBroadcast(ctx, intent);
        }

        private static void notifySpinDownFailed(@NonNull Context ctx, int sensorId) {
            notifyInteger(ctx, FAILED, sensorId);
        }

        private static void notifySpinDownSpeedReached(@NonNull Context ctx, int sensorId) {
            notifyInteger(ctx, SPEED_REACHED, sensorId);
        }

        private static void notifySpinDownStarted(@NonNull Context ctx, int sensorId) {
            notifyInteger(ctx, STARTED, sensorId);
        }

    }

}
