/*
 * Keeps the trainer's control mode and per-mode targets (ERG watts, resistance percent, standard
 * level, route and sim coefficients, grade and tilt) in a StdKickrStore, and tells the rest of the
 * app when they change. Every setX mode method follows the same order: validate the value, store
 * the new mode, broadcast a mode change only when the store's setMode returns true, store the
 * value, then ask each sensor's StdKickrProcessor to updateState so it reads the new state.
 * Presence comes from a StdKickrDetector polled in onPoll and is rebroadcast through the Listener.
 * onStart registers a plan listener that refreshes processors or enters PLAN mode, plus a test
 * receiver that drives the same setters from global intents; onStop unregisters both.
 */
package com.ralrevio.support.kickr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.NumberUtils;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdprocessors.StdKickrProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Also serves the mode and the current ERG, resistance or level value as StdValue entries through
 * getValue.
 */
public class StdKickrManager extends StdManager implements StdValue.IStdValueProvider {

    private static final Logger L = new Logger("StdKickrManager");

    // //////////////////////////////////////////////////////////////////////////////////////////
    // LOCAL INTENT LISTENER
    // //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Listener for Kickr mode and presence changes.
     */
    public static class Listener extends LocalIntentListener {

        /**
         * Action names are built from this prefix, so senders and receivers must both use the
         * notify helpers below.
         */
        private final static String PREFIX = "StdKickrManager.";

        private static final String KICKR_PRESENCE_CHANGED = PREFIX + "KICKR_PRESENCE_CHANGED";
        private static final String KICKR_MODE_CHANGED = PREFIX + "KICKR_MODE_CHANGED";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(KICKR_PRESENCE_CHANGED)) {
                // Presence travels as a boolean intent built by createBooleanIntent, and only the
                // first extracted flag is read.
                boolean[] flags = extractBooleans(intent);
                onKickrPresenceChanged(flags[0]);
            } else if (action.equals(KICKR_MODE_CHANGED)) {
                // -1 is the fallback for a missing "mode" extra; such intents are dropped and no
                // callback runs.
                int mode = intent.getIntExtra("mode", -1);
                if (mode != -1) {
                    onKickrModeChanged(mode);
                }
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(KICKR_PRESENCE_CHANGED);
            filter.addAction(KICKR_MODE_CHANGED);
        }

        /**
         * Calls when the Kickr's mode has changed
         *
         * @param mode The Kickr's mode.
         */
        protected void onKickrModeChanged(int mode) {
        }

        /**
         * Private, so only the outer manager can announce a mode change; subscribers override
         * onKickrModeChanged.
         */
        private static void notifyKickrModeChanged(@NonNull Context context, int mode) {
            Intent intent = new Intent(KICKR_MODE_CHANGED);
            intent.putExtra("mode", mode);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Calls the Kickr's presence has changed.
         *
         * @param present present.
         */
        protected void onKickrPresenceChanged(boolean present) {
        }

        /**
         * Sent by the detector subclass below whenever presence changes.
         */
        private static void notifyKickrPresenceChanged(@NonNull Context context, boolean present) {
            sendLocalBroadcast(context, createBooleanIntent(KICKR_PRESENCE_CHANGED, present));
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // MODE ENUM
    // //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Helper class to work with {@link StdKickrManagerModeEnum}
     */
    public static class StdKickrManagerMode {
        /**
         * Values 0 to 6 are what the store keeps and what getValue reports for KICKR_MODE; there
         * are no helpers for PLAN.
         */
        public static final int PASSIVE = 0;
        public static final int STANDARD = 1;
        public static final int ERG = 2;
        public static final int ROUTE = 3;
        public static final int RESISTANCE = 4;
        public static final int PLAN = 5;
        public static final int SIM = 6;

        public static boolean isPassive(@StdKickrManagerModeEnum int mode) {
            return mode == PASSIVE;
        }

        public static boolean isStd(@StdKickrManagerModeEnum int mode) {
            return mode == STANDARD;
        }

        public static boolean isErg(@StdKickrManagerModeEnum int mode) {
            return mode == ERG;
        }

        public static boolean isRes(@StdKickrManagerModeEnum int mode) {
            return mode == RESISTANCE;
        }

        public static boolean isRoute(@StdKickrManagerModeEnum int mode) {
            return mode == ROUTE;
        }

        public static boolean isSim(@StdKickrManagerModeEnum int mode) {
            return mode == SIM;
        }

        /**
         * Source-only IntDef, so the mode stays a plain int at runtime and the ranges are checked
         * only by lint.
         */
        @IntDef({PASSIVE, STANDARD, ERG, ROUTE, RESISTANCE, PLAN, SIM})
        @Retention(RetentionPolicy.SOURCE)
        public @interface StdKickrManagerModeEnum {
        }

    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // INTENT RECEIVER (TESTING)
    // //////////////////////////////////////////////////////////////////////////////////////////

    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Global actions for driving the manager from outside the app without the UI.
        final static String PREFIX = "com.ralrevio.bolt.service.StdKickrManager.";

        final static String ERG = PREFIX + "ERG";

        final static String RES = PREFIX + "RES";

        final static String STD = PREFIX + "STD";

        final static String SIM = PREFIX + "SIM";

        final static String PRESENT = PREFIX + "PRESENT";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            // For each action a missing extra falls back to a sentinel (-1, or -2 for grade),
            // which becomes null, so the mode is entered but that stored value is kept. For
            // example, ERG with no "watts" extra calls setErgMode(null) and keeps the last ERG
            // power.
            switch (action) {
                case ERG:
                    Integer watts = intent.getIntExtra("watts", -1);
                    if (watts == -1) {
                        watts = null;
                    }
                    setErgMode(watts);
                    break;
                case RES:
                    Integer percent = intent.getIntExtra("percent", -1);
                    if (percent == -1) {
                        percent = null;
                    }
                    setResistanceMode(percent);
                    break;
                case SIM:
                    Float roll = intent.getFloatExtra("roll", -1f);
                    if (roll == -1f) {
                        roll = null;
                    }
                    Float wind = intent.getFloatExtra("wind", -1f);
                    if (wind == -1f) {
                        wind = null;
                    }
                    Double grade = intent.getDoubleExtra("grade", -2d);
                    if (grade == -2d) {
                        grade = null;
                    }
                    // The SIM action calls setRouteMode, not setSimMode, and never passes a wind
                    // speed or weight.
                    setRouteMode(roll, wind, grade, null, null);
                    break;
                case STD:
                    Integer level = intent.getIntExtra("level", -1);
                    if (level == -1) {
                        level = null;
                    }
                    setStandardMode(level);
                    break;
                case PRESENT:
                    // Only an int extra of exactly 1 means present; a missing extra or any other
                    // value means absent.
                    boolean present = intent.getIntExtra("present", 0) == 1;
                    mStdKickrDetector.setPresenceOverride(present);
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(ERG);
            filter.addAction(RES);
            filter.addAction(STD);
            filter.addAction(SIM);
            filter.addAction(PRESENT);
        }
    };

    /**
     * Turns the detector's presence callback into the local broadcast, using the manager's
     * context.
     */
    private final StdKickrDetector mStdKickrDetector = new StdKickrDetector() {
        @Override
        protected void onKickrPresenceChanged(boolean present) {
            L.i("onKickrModeChanged", present);
            StdKickrManager.Listener.notifyKickrPresenceChanged(StdKickrManager.this.getContext(), present);
        }
    };

    // //////////////////////////////////////////////////////////////////////////////////////////
    // STD PLAN MANAGER LISTENER
    // //////////////////////////////////////////////////////////////////////////////////////////

    private final StdPlanManager.Listener mStdPlanManagerListener = new StdPlanManager.Listener() {
        @Override
        protected void onActionValue(@NonNull CruxPlanActionType type, double value) {
            // Only these target-style actions make the processors reread state; every other action
            // type is ignored.
            switch (type) {
                case LEVEL:
                case ERG:
                case PWR_LO:
                case PWR_HI:
                case PERCENT_FTP_LO:
                case PERCENT_FTP_HI:
                    L.d("<< StdPlanManager onActionValue", type, value);
                    refreshAllKickrProcessors();
                    break;
            }
        }

        @Override
        protected void onSelectedPlanChanged() {
            CruxPlan selectedPlan = StdPlanManager.get().getSelectedPlan();
            // Clearing the plan (null) leaves the current mode as it is; only a newly selected
            // plan forces PLAN mode.
            if (selectedPlan != null) {
                L.d("<< StdPlanManager onSelectedPlanChanged plan selected, go to plan mode", selectedPlan);
                setPlanMode();
            }
        }
    };

    // //////////////////////////////////////////////////////////////////////////////////////////
    // MANAGER IMPL
    // //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final StdKickrStore mStore;

    public StdKickrManager(@NonNull Context context) {
        super(context);
        // Every mode and value accessor below reads or writes through this store, which is created
        // before anything else can use it.
        mStore = new StdKickrStore(context);

        // The presence of this config file sets a process-wide connection flag; nothing here ever
        // clears it.
        if (StdFileManager.isSdCfgFileExists("cfg_StdKickrManager_forceKickrAnt")) {
            ConnectionParamsSet.setForceKickrAnt(true);
        }
    }

    /**
     * Clamps a tilt slope value to the stored tilt slope limits.
     *
     * @return the clamped tilt slope value
     */
    public float getCorrectedTiltSlopeValue(float target) {
        // Tilt slope limits come from static store accessors, not from the per-instance store.
        return NumberUtils.between(target, StdKickrStore.getMinimumTiltSlopeLimit().floatValue(),
                StdKickrStore.getMaximumTiltSlopeLimit().floatValue());
    }

    public int getErgModePower() {
        return mStore.getErgPower();
    }

    public int getMode() {
        return mStore.getMode();
    }

    /**
     * Maps the connector's trainer modes onto the setters with null values, so the stored targets
     * are kept. The connector's SIM mode enters ROUTE, not SIM, and any mode not listed falls back
     * to STANDARD.
     */
    public void setMode(@NonNull Kickr.BikeTrainerMode mode) {
        L.i("setMode", mode);
        switch (mode) {
            case ERG:
                setErgMode(null);
                break;
            case RESISTANCE:
                setResistanceMode(null);
                break;
            case SIM:
                setRouteMode(null, null, null, null, null);
                break;
            default:
                setStandardMode(null);
                break;
        }
    }

    public int getResistanceModePercent() {
        return mStore.getResistance();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // ROUTE MODE ACCESSORS
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return the default Route Mode Bike type (e.g. Road Bike, Tri Bike, etc...)
     */
    @NonNull
    public StdKickrSimBikeType getRouteModeBikeType() {
        return mStore.getRouteBikeType();
    }

    /**
     * @param bikeType The new default Route Mode Bike type.
     */
    public void setRouteModeBikeType(@NonNull StdKickrSimBikeType bikeType) {
        mStore.setRouteBikeType(bikeType);
    }

    /**
     * @return the default Route Mode Grade
     */
    public float getRouteModeGrade() {
        return mStore.getRouteGrade();
    }

    /**
     * @return the default Route Mode Rolling Resistance Coefficient
     */
    public float getRouteModeRollResisCoef() {
        return mStore.getRouteRollResisCoef();
    }

    /**
     * @return the default Route Mode Wind Resistance Coefficient
     */
    public float getRouteModeWindResisCoef() {
        return mStore.getRouteWindResisCoef();
    }

    /**
     * @return the default Route Mode Wind speed
     */
    public float getRouteModeWindSpeed() {
        return mStore.getRouteWindSpeed();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // SIM MODE ACCESSORS
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return the default {@link StdKickrSimBikeType} used to initialize sim mode.
     */
    @NonNull
    public StdKickrSimBikeType getSimModeBikeType() {
        return mStore.getSimBikeType();
    }

    /**
     * Sets the default {@link StdKickrSimBikeType} to use when entering sim mode.
     *
     * @param bikeType a {@link StdKickrSimBikeType}
     */
    public void setSimModeBikeType(@NonNull StdKickrSimBikeType bikeType) {
        mStore.setSimBikeType(bikeType);
    }

    /**
     * @return the default Sim Mode Grade
     */
    public float getSimModeGrade() {
        return mStore.getSimGrade();
    }

    /**
     * @return the default Sim Mode Rolling Resistance Coefficient
     */
    public float getSimModeRollResisCoef() {
        return mStore.getSimRollResisCoef();
    }

    /**
     * @return the default SimMode Wind Resistance Coefficient
     */
    public float getSimModeWindResisCoef() {
        return mStore.getSimWindResisCoef();
    }

    /**
     * @return the default SimMode Wind speed
     */
    public float getSimModeWindSpeed() {
        return mStore.getSimWindSpeed();
    }

    public int getStandardModeLevel() {
        return mStore.getStandardLevel();
    }

    /**
     * @return the cached Target Tilt value, null if not available.
     * @see #isKickrAdvancedAvailable()
     * @see #isKickrAdvancedLocked()
     */
    @Nullable
    public Double getTargetTilt() {
        return StdKickrStore.getTargetTilt();
    }

    /**
     * Caches the latest Target Tilt
     */
    public void setTargetTilt(double tilt) {
        StdKickrStore.setTargetTilt(tilt);
    }

    /**
     * Tilt Limit Maximum, null if not available
     *
     * @return Tilt Limit Maximum
     */
    @Nullable
    public Double getTiltLimitMaximum() {
        return StdKickrStore.getTiltLimitMax();
    }

    /**
     * Tilt Limit Minimum, null if not available
     *
     * @return Tilt Limit Minimum
     */
    @Nullable
    public Double getTiltLimitMinimum() {
        return StdKickrStore.getTiltLimitMin();
    }

    /**
     * Kickr specific values interpreted locally.
     *
     * @param defn The value type to fetch
     * @return the Kickr related value, waiting if the Kickr is not in the matching mode
     */
    @NonNull
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // The mode is read once, so all cases in this call agree on the same mode.
        CruxDataType dataType = defn.getCruxDataType();
        int kickrMode = getMode();
        switch (dataType) {
            case KICKR_MODE:
                return StdValue.Known(defn, TimeInstant.nowMs(), kickrMode);
            case KICKR_ERG:
                // A target is Known only while its own mode is active; for example, in ROUTE mode
                // a KICKR_ERG request gets Waiting.
                return StdKickrManagerMode.isErg(kickrMode) ? //
                        StdValue.Known(defn, TimeInstant.nowMs(), getErgModePower()) : StdValue.Waiting(defn);
            case KICKR_RES:
                return StdKickrManagerMode.isRes(kickrMode) ? //
                        StdValue.Known(defn, TimeInstant.nowMs(), getResistanceModePercent()) : StdValue.Waiting(defn);
            case KICKR_LVL:
                return StdKickrManagerMode.isStd(kickrMode) ? //
                        StdValue.Known(defn, TimeInstant.nowMs(), getStandardModeLevel()) : StdValue.Waiting(defn);
            default:
                // Callers may ask only for the four types above; any other data type fails fast.
                throw new AssertionError(dataType.name());
        }
    }

    /**
     * @return Is this a KickR that can advanced by tilt?
     */
    public boolean isKickrAdvancedAvailable() {
        // Whether the advanced features exist is inferred from whether a target tilt has ever been
        // cached, so calling setTargetTilt also makes this true.
        return StdKickrStore.getTargetTilt() != null;
    }

    /**
     * @return Does this KICKR have its advanced capabilities locked?
     */
    @Nullable
    public Boolean isKickrAdvancedLocked() {
        // Null means the lock state is unknown, which checkSetTargetTilt treats as "do not set
        // tilt".
        return StdKickrStore.isClimbLocked();
    }

    public boolean isKickrPresent() {
        return mStdKickrDetector.isKickrPresent();
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);
        // Presence is re-evaluated on every poll; a change comes back through the detector's
        // onKickrPresenceChanged.
        mStdKickrDetector.update();
    }

    public void setErgMode(@Nullable Integer watts) {
        L.i("setErgMode", watts);
        // Allowed range is 0 to 999 watts. Out-of-range input returns before the mode is touched,
        // so setErgMode(1200) leaves both mode and power unchanged.
        if (watts != null && (watts < 0 || watts > 999)) {
            L.es("setErgMode invalid erg watts", watts);
            return;
        }
        // The mode is stored and announced before the power, and the processors refresh last so
        // they see both.
        if (mStore.setMode(StdKickrManagerMode.ERG)) {
            Listener.notifyKickrModeChanged(getContext(), StdKickrManagerMode.ERG);
        }

        if (watts != null) {
            mStore.setErgPower(watts);
        }

        refreshAllKickrProcessors();
    }

    /**
     * Unlike the value-carrying setters, this does not call refreshAllKickrProcessors.
     */
    public void setPassiveMode() {
        L.i("setPassiveMode");

        if (mStore.setMode(StdKickrManagerMode.PASSIVE)) {
            Listener.notifyKickrModeChanged(getContext(), StdKickrManagerMode.PASSIVE);
        }
    }

    /**
     * Also does not refresh processors; plan action values later trigger refreshes through the
     * plan listener.
     */
    public void setPlanMode() {
        L.i("setPlanMode");

        if (mStore.setMode(StdKickrManagerMode.PLAN)) {
            Listener.notifyKickrModeChanged(getContext(), StdKickrManagerMode.PLAN);
        }
    }

    public void setResistanceMode(@Nullable Integer percent) {
        L.i("setResistanceMode", percent);
        // Allowed range is 0 to 100 percent, checked before any state changes.
        if (percent != null && (percent < 0 || percent > 100)) {
            L.es("setResistanceMode invalid resistance percent", percent);
            return;
        }

        if (mStore.setMode(StdKickrManagerMode.RESISTANCE)) {
            Listener.notifyKickrModeChanged(getContext(), StdKickrManagerMode.RESISTANCE);
        }

        if (percent != null) {
            mStore.setResistance(percent);
        }

        refreshAllKickrProcessors();
    }

    /**
     * No value is range-checked here. Any null coefficient, wind speed or grade keeps the stored
     * one.
     */
    public void setRouteMode(@Nullable Float roll, @Nullable Float wind, @Nullable Double grade,
                             @Nullable Float windSpeed, @Nullable Float weight) {
        L.i("setRouteMode roll=", roll, "wind=", wind, "grade=", grade);

        if (mStore.setMode(StdKickrManagerMode.ROUTE)) {
            Listener.notifyKickrModeChanged(getContext(), StdKickrManagerMode.ROUTE);
        }

        if (roll != null) {
            mStore.setRouteRollResisCoef(roll);
        }
        if (wind != null) {
            mStore.setRouteWindResisCoef(wind);
        }
        if (windSpeed != null) {
            mStore.setRouteWindSpeed(windSpeed);
        }
        if (grade != null) {
            // Grade is stored as a float, while the tilt is derived from the full double; grade
            // 0.05 gives a target tilt of 5.0.
            mStore.setRouteGrade((float) grade.doubleValue());
            checkSetTargetTilt(gradeToTilt(grade));
        }

        // Weight is written even when null, unlike the other parameters.
        mStore.setWeight(weight);

        refreshAllKickrProcessors();
    }

    /**
     * Same flow as setRouteMode, but it writes the separate sim fields, so route and sim defaults
     * do not overwrite each other.
     */
    public void setSimMode(@Nullable Float roll, @Nullable Float wind, @Nullable Float grade,
                           @Nullable Float windSpeed, @Nullable Float weight) {
        L.i("setSimMode roll=", roll, "wind=", wind, "grade=", grade);

        if (mStore.setMode(StdKickrManagerMode.SIM)) {
            Listener.notifyKickrModeChanged(getContext(), StdKickrManagerMode.SIM);
        }

        if (roll != null) {
            mStore.setSimRollResisCoef(roll);
        }
        if (wind != null) {
            mStore.setSimWindResisCoef(wind);
        }
        if (windSpeed != null) {
            mStore.setSimWindSpeed(windSpeed);
        }
        if (grade != null) {
            mStore.setSimGrade(grade);
            // Only runs when a grade is given, so entering SIM with a null grade leaves the cached
            // tilt untouched.
            checkSetTargetTilt(gradeToTilt(grade));
        }

        mStore.setWeight(weight);
        refreshAllKickrProcessors();
    }

    public void setStandardMode(@Nullable Integer level) {
        L.i("setStandardMode", level);
        // Allowed levels are 0 to 9; invalid input is logged and leaves the mode unchanged.
        if (level != null && (level < 0 || level > 9)) {
            L.es("setStandardMode invalid standard level", level);
            return;
        }

        if (mStore.setMode(StdKickrManagerMode.STANDARD)) {
            Listener.notifyKickrModeChanged(getContext(), StdKickrManagerMode.STANDARD);
        }

        if (level != null) {
            mStore.setStandardLevel(level);
        }

        refreshAllKickrProcessors();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
        L.i("onStart");
        Context context = getContext();
        // Both listeners use the manager's context and stay registered until onStop.
        mStdPlanManagerListener.start(context);
        mTestReceiver.start(context);
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
        L.i("onStop");
        // Stops the same two listeners that onStart started, so the pair must stay balanced.
        mStdPlanManagerListener.stop();
        mTestReceiver.stop();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Assumes is already in Route or Sim mode.
     */
    private void checkSetTargetTilt(double target) {
        Boolean kickrAdvancedLocked = isKickrAdvancedLocked();
        // Tilt is cached only when the advanced features are available and the lock state is known
        // to be false; a null lock state skips the write.
        if (isKickrAdvancedAvailable() && kickrAdvancedLocked != null && !kickrAdvancedLocked) {
            StdKickrStore.setTargetTilt(target);
        }
    }

    private void refreshAllKickrProcessors() {
        // Only sensors that carry a StdKickrProcessor are asked to updateState; other sensors are
        // skipped.
        for (StdSensor sensor : StdSensorManager.get().getSensors()) {
            StdKickrProcessor kickrProcessor = sensor.getProcessor(StdKickrProcessor.class);
            if (kickrProcessor != null) {
                kickrProcessor.updateState();
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Static accessors
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private static StdKickrManager sInstance;

    /**
     * @return an initialized instance of the manager, created if necessary.
     */
    @NonNull
    public static synchronized StdKickrManager get() {
        // Looked up from StdApp once, then reused.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdKickrManager.class);
        }
        return sInstance;
    }

    /**
     * @return an instance of the manager or null if not found.
     */
    @Nullable
    public static synchronized StdKickrManager opt() {
        // If the manager is not found the field stays null and the lookup is retried on the next
        // call.
        if (sInstance == null) {
            sInstance = StdApp.optManager(StdKickrManager.class);
        }
        return sInstance;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Math
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param grade grade
     * @return grade multiplied by 100
     */
    private static double gradeToTilt(double grade) {
        // Linear scaling only; for example, grade 0.05 gives 5.0.
        return grade * 100.0;
    }

}
