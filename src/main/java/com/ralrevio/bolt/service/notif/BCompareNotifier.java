/*
 * Drives an LED indicator during an active live workout. On each poll it picks a comparison from
 * the LED mode override and LED mode settings, works out a signed zone, and passes it to
 * BNotifManager; when there is nothing to show, it clears the LED compare notifications. The data
 * type the current mode compares is cached in mCompareDataType for isLedModeDark. That cache is
 * refreshed once all managers have started and again whenever the LED mode, the override or the
 * profile config changes. onStart registers the config listener and a test intent receiver that
 * sets the LED mode directly, and onStop unregisters both.
 */
package com.ralrevio.bolt.service.notif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.segments.StdSegmentLiveInfo;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdValue;

public class BCompareNotifier extends StdManager {

    @NonNull
    private static final String TAG = "BCompareNotifier";

    //
    // Singleton
    //

    @Nullable
    @SuppressLint("StaticFieldLeak")
    private static BCompareNotifier sInstance;

    /**
     * Zone definitions take the LAST value over the workout, so the LED shows the latest zone.
     * updateLed_Zone truncates that value to an int.
     */
    @NonNull
    private static final CruxDefn HR_ZONE = CruxDefn.overWorkout(CruxDataType.HEARTRATE_ZONE, CruxAvgType.LAST);

    @NonNull
    private static final CruxDefn PWR_ZONE = CruxDefn.overWorkout(CruxDataType.PWR_ZONE, CruxAvgType.LAST);

    @NonNull
    private static final CruxDefn SPD_ZONE = CruxDefn.overWorkout(CruxDataType.SPD_ZONE, CruxAvgType.LAST);

    /**
     * Paired with HR_RATE in updateLed_CompareAvg, which divides the current rate by this
     * accumulated value; a ratio between 0.97 and 1.03 shows zone 0.
     */
    @NonNull
    private static final CruxDefn HR_AVG =
            CruxDefn.overWorkout(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);

    @NonNull
    private static final CruxDefn HR_RATE = CruxDefn.current(CruxDataType.HEARTRATE);

    @NonNull
    private static final CruxDefn PWR_AVG =
            CruxDefn.overWorkout(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);

    /**
     * Unlike HR_RATE and SPD_RATE, this is the LAST value of 3-second power rather than a
     * current() value. isLedModeDark accepts POWER_03S only when its average type is LAST, to
     * match.
     */
    @NonNull
    private static final CruxDefn PWR_RATE = CruxDefn.overWorkout(CruxDataType.POWER_03S, CruxAvgType.LAST);

    @NonNull
    private static final CruxDefn SPD_AVG =
            CruxDefn.overWorkout(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);

    @NonNull
    private static final CruxDefn SPD_RATE = CruxDefn.current(CruxDataType.SPEED);

    /**
     * Maps each action to an LED mode number: OFF 0, SPD_COMPARE 1, PWR_COMPARE 2, HR_COMPARE 3,
     * PWR_ZONE 5, HR_ZONE 6. No action selects mode 4 (speed zone). The receiver only listens
     * between onStart and onStop.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        private static final String PREFIX = "com.ralrevio.bolt.service.BCompareNotifier.";

        private static final String HR_COMPARE = PREFIX + "HR_COMPARE";

        private static final String OFF = PREFIX + "OFF";

        // Inside this receiver, HR_ZONE and PWR_ZONE are these action strings, not the outer
        // CruxDefn constants of the same names. The switch cases in onReceive rely on that
        // shadowing.
        private static final String HR_ZONE = PREFIX + "HR_ZONE";

        private static final String PWR_COMPARE = PREFIX + "PWR_COMPARE";

        private static final String SPD_COMPARE = PREFIX + "SPD_COMPARE";

        private static final String PWR_ZONE = PREFIX + "PWR_ZONE";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            Log.w(TAG, "onReceive " + action);

            BACfgManager cfgManager = BACfgManager.get();

            // An action not listed here falls through the switch and leaves the LED mode
            // unchanged.
            switch (action) {
                case HR_COMPARE:
                    cfgManager.setLedMode(3);
                    break;
                case HR_ZONE:
                    cfgManager.setLedMode(6);
                    break;
                case OFF:
                    cfgManager.setLedMode(0);
                    break;
                case PWR_COMPARE:
                    cfgManager.setLedMode(2);
                    break;
                case PWR_ZONE:
                    cfgManager.setLedMode(5);
                    break;
                case SPD_COMPARE:
                    cfgManager.setLedMode(1);
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(HR_COMPARE);
            filter.addAction(PWR_COMPARE);
            filter.addAction(SPD_COMPARE);
            filter.addAction(HR_ZONE);
            filter.addAction(PWR_ZONE);
            filter.addAction(OFF);
        }
    };

    //////////////////////////////////////////////

    @Nullable
    private CruxDataType mCompareDataType = null;

    /**
     * Holds mCompareDataType in step with the config. Only LED mode, LED mode override and profile
     * id changes trigger a refresh, because refreshCompareDataType reads only these settings
     * (through BACfgManager) and the plan.
     */
    @NonNull
    private final BCfgManager.Listener mBACfgManagerListener = new BCfgManager.Listener() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId,
                                        int profileId,
                                        @NonNull BoltCfg.BBoltCfg cfg,
                                        @Nullable String intentTag) {
            super.onBoltCfgChanged(boltId, profileId, cfg, intentTag);

            switch (cfg) {
                case LED_MODE:
                case LED_MODE_OVERRIDE:
                case PROFILE_ID:
                    mCompareDataType = refreshCompareDataType();
                    break;
            }
        }
    };

    //////////////////////////////////////////////

    public BCompareNotifier(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns true only when the cached compare type equals the data type of the definition's
     * standard form, and the average type matches. For POWER_03S the average type must be LAST;
     * for any other type there must be no average type. Example: LED mode 3 caches HEARTRATE, so a
     * current-heartrate definition returns true, while a HEART_BEATS definition returns false
     * because the types differ.
     */
    public boolean isLedModeDark(@NonNull CruxDefnType cruxDefnType) {
        if (mCompareDataType == null) {
            return false;
        }

        CruxDefn stdDefn = cruxDefnType.getStdDefn();
        CruxDataType stdDefnType = stdDefn.getCruxDataType();

        if (mCompareDataType != stdDefnType) {
            return false;
        }

        CruxAvgType stdDefnAvg = stdDefn.getCruxAvgType();

        switch (stdDefnType) {
            case POWER_03S:
                return stdDefnAvg == CruxAvgType.LAST;
            default:
                return stdDefnAvg == null;
        }
    }

    @Override
    public void onAllStarted() {
        super.onAllStarted();
        // Refreshed here rather than in the constructor because refreshCompareDataType reads the
        // config and plan managers.
        mCompareDataType = refreshCompareDataType();
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        BNotifManager notifManager = BNotifManager.get();

        StdSessionWorkout workout = StdSessionManager.get().getLiveWorkout();
        // With no live workout, or an inactive one, every poll clears the LED compare
        // notifications.
        if ((workout == null) || !workout.isActive()) {
            notifManager.removeAlLedCompareNotifs();
            return;
        }

        BACfgManager cfgManager = BACfgManager.get();

        int ledModeOverride = cfgManager.getLedModeOverride();
        // Override values other than 0, 1 and 2 do nothing, so whatever notification is already
        // showing stays in place.
        switch (ledModeOverride) {
            case 0:
                // No override, use the configured LED mode (only a subset is handled by updateLed_NoOverride)
                int ledMode = cfgManager.getLedMode();
                updateLed_NoOverride(notifManager, ledMode, workout);
                break;
            case 1:
                // The LED should indicate ahead / behind of the selected segment.
                updateLed_Segments(notifManager);
                break;
            case 2:
                // The LED should indicate ahead / behind of the planned workout intensity.
                updateLed_PlannedWorkout(notifManager);
                break;
            default:
                break;
        }
    }

    //////////////////////////////////////////////

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        Context context = getContext();
        mBACfgManagerListener.start(context);
        mTestReceiver.start(context);
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        mBACfgManagerListener.stop();
        mTestReceiver.stop();
    }

    //////////////////////////////////////////////

    private void updateLed_CompareAvg(@NonNull BNotifManager notifManager,
                                      @NonNull CruxDefn defnA,
                                      @NonNull CruxDefn defnB) {

        // The rate must be fresh, while the average only needs to be known. If either check fails,
        // the notifications are cleared.
        StdValue valueA = StdApp.getValue(defnA);
        if (!valueA.isFresh()) {
            Log.v(TAG, "updateLed_CompareAvg " + defnA + " no rate");
            notifManager.removeAlLedCompareNotifs();
            return;
        }

        StdValue valueB = StdApp.getValue(defnB);
        if (!valueB.isKnown()) {
            Log.v(TAG, "updateLed_CompareAvg " + defnA + " no avg");
            notifManager.removeAlLedCompareNotifs();
            return;
        }


        Double aValue = valueA.getValue();
        Double bValue = valueB.getValue();
        // Unlike the checks above, a null number here returns without clearing, so the previous
        // notification stays.
        if ((aValue == null) || (bValue == null)) {
            return;
        }

        double a = aValue;
        double b = bValue;

        // In Java doubles, a positive a over b == 0 gives Infinity, which maps to zone 3. A 0/0
        // ratio is NaN, which fails every comparison and maps to zone 0.
        double factor = a / b;
        int zone;

        // The upper thresholds are checked from largest down and the lower ones from smallest up,
        // so 0.75 gives -3 rather than -1. Bounds are exclusive, so exactly 1.03 gives 0. Example:
        // a=165, b=150 gives a factor of 1.10, which is above 1.08 but not 1.20, so the zone is 2.
        if (factor > 1.20) { // 20%
            zone = 3;
        } else if (factor > 1.08) { // 08%
            zone = 2;
        } else if (factor > 1.03) { // 03%
            zone = 1;
        } else if (factor < 0.80) { // 20%
            zone = -3;
        } else if (factor < 0.92) { // 08%
            zone = -2;
        } else if (factor < 0.97) { // 03%
            zone = -1;
        } else {
            zone = 0;
        }

        Log.v(TAG, "updateLed_CompareAvg " + defnA + " rate=" + a + " avg=" + b + " factor=" + factor + " zone=" + zone);
        notifManager.notifyLed_CompareAvg(zone);
    }

    private void updateLed_NoOverride(@NonNull BNotifManager notifManager,
                                      int ledMode,
                                      @NonNull StdSessionWorkout workout) {

        // Modes 1–3 compare the current rate with the workout average; modes 4–6 show the zone
        // directly. Speed and heart rate zones use a fixed count of 5, while power uses the
        // workout's own zone count. Modes outside 0–6 leave the LED untouched.
        switch (ledMode) {
            case 0:
                notifManager.removeAlLedCompareNotifs();
                break;

            case 1:
                updateLed_CompareAvg(notifManager, SPD_RATE, SPD_AVG);
                break;
            case 4:
                updateLed_Zone(notifManager, StdApp.getValue(SPD_ZONE).getValue(), 5);
                break;

            case 2:
                updateLed_CompareAvg(notifManager, PWR_RATE, PWR_AVG);
                break;
            case 5:
                updateLed_Zone(notifManager, StdApp.getValue(PWR_ZONE).getValue(), workout.getPwrZoneCount());
                break;

            case 3:
                updateLed_CompareAvg(notifManager, HR_RATE, HR_AVG);
                break;
            case 6:
                updateLed_Zone(notifManager, StdApp.getValue(HR_ZONE).getValue(), 5);
                break;
        }
    }

    private void updateLed_PlannedWorkout(@NonNull BNotifManager notifManager) {
        StdPlanManager planManager = StdPlanManager.get();

        // No live plan to compare against, so the compare notifications are cleared.
        if (!planManager.isLive()) {
            notifManager.removeAlLedCompareNotifs();
            return;
        }

        CruxPlanActionType primaryActionType = planManager.getPrimaryActionType();
        if (primaryActionType == null) {
            Log.e(TAG, "updateLed_PlannedWorkout no primary action type");
            notifManager.removeAlLedCompareNotifs();
            return;
        }

        // Get the target value (eg Double 3.5 mph)
        Double tgtDisplayValue = planManager.getActionValueMidPoint(primaryActionType);
        if (tgtDisplayValue == null) {
            Log.e(TAG, "updateLed_PlannedWorkout no primary action value");
            notifManager.removeAlLedCompareNotifs();
            return;
        }
        // The target midpoint is converted to SI units so that it is on the same scale as the live
        // value read below.
        Double tgtValue = primaryActionType.toSiUnits(tgtDisplayValue); // (eg 3.5 mph = 1.565552 m/s)

        // Get the matching data type (eg: CruxDataType.SPEED)
        CruxDataType primaryDataType = primaryActionType.getCruxDataType();
        if (primaryDataType == null) {
            Log.e(TAG, "updateLed_PlannedWorkout no primary data type " + primaryActionType);
            notifManager.removeAlLedCompareNotifs();
            return;
        }

        // Get the current value of the data type (eg 1.444 m/s)
        StdValue actualStdValue = StdApp.getValue(CruxDefn.instant(primaryDataType));
        // A null here means there is no known live value for the plan's data type, so the
        // notifications are cleared.
        StdValue.Known actualStdValueKnown = actualStdValue.asKnown(false);
        if (actualStdValueKnown == null) {
            Log.e(TAG, "updateLed_PlannedWorkout no known value "
                    + primaryActionType + " " + primaryDataType);
            notifManager.removeAlLedCompareNotifs();
            return;
        }
        Double actualValue = actualStdValueKnown.getValue();

        // Uses the same thresholds as updateLed_CompareAvg. Example: 1.444 / 1.565552 ≈ 0.922,
        // which is not below 0.92 but is below 0.97, so zoneDelta is -1.
        double comparisonFactor = actualValue / tgtValue;

        int zoneDelta;

        if (comparisonFactor > 1.20) { // 20%
            zoneDelta = 3;
        } else if (comparisonFactor > 1.08) { // 08%
            zoneDelta = 2;
        } else if (comparisonFactor > 1.03) { // 03%
            zoneDelta = 1;
        } else if (comparisonFactor < 0.80) { // 20%
            zoneDelta = -3;
        } else if (comparisonFactor < 0.92) { // 08%
            zoneDelta = -2;
        } else if (comparisonFactor < 0.97) { // 03%
            zoneDelta = -1;
        } else {
            zoneDelta = 0;
        }

        Log.v(TAG, "updateLed_PlannedWorkout"
                + " actualValue=" + actualValue
                + " targetValue=" + tgtValue
                + " comparisonFactor=" + comparisonFactor
                + " zone=" + zoneDelta);

        notifManager.notifyLed_CompareAvg(zoneDelta);
    }

    private void updateLed_Segments(@NonNull BNotifManager notifManager) {

        StdSegmentLiveInfo segLiveInfo = BSegmentManager.get().getSelectedSegmentLiveInfo();
        if (segLiveInfo == null) {
            Log.e(TAG, "updateLed_Segments no segment info");
            notifManager.removeAlLedCompareNotifs();
            return;
        }

        // The thresholds are at 2, 4 and 6 seconds either side of zero, and the bounds are
        // exclusive. Example: 4500 ms gives zone 2, and exactly -2000 ms gives zone 0.
        double aheadBehindTimeMs = segLiveInfo.getAheadBehindTimeMs();

        final int zone;

        if (aheadBehindTimeMs > 6000) {
            zone = 3;
        } else if (aheadBehindTimeMs > 4000) {
            zone = 2;
        } else if (aheadBehindTimeMs > 2000) {
            zone = 1;
        } else if (aheadBehindTimeMs < -6000) {
            zone = -3;
        } else if (aheadBehindTimeMs < -4000) {
            zone = -2;
        } else if (aheadBehindTimeMs < -2000) {
            zone = -1;
        } else {
            zone = 0;
        }

        // Segment zones go to a separate notify call from the average and plan comparisons.
        notifManager.notifyLed_Segment(zone);
    }

    private void updateLed_Zone(@NonNull BNotifManager notifManager,
                                @Nullable Double value,
                                int zoneCount) {
        if (value == null) {
            notifManager.removeAlLedCompareNotifs();
            return;
        }

        // intValue truncates toward zero, so a zone value of 2.7 shows as zone 2.
        int zone = value.intValue();

        notifManager.notifyLed_Zone(zone, zoneCount);
    }


    //////////////////////////////////////////////

    @NonNull
    public static synchronized BCompareNotifier get() {
        // The instance is looked up lazily from StdApp on first use; synchronization keeps
        // concurrent first calls from racing on sInstance.
        if (sInstance == null) {
            sInstance = StdApp.getManager(BCompareNotifier.class);
        }

        return sInstance;
    }

    @Nullable
    protected static CruxDataType refreshCompareDataType() {
        BACfgManager ledManager = BACfgManager.get();
        int override = ledManager.getLedModeOverride();
        switch (override) {
            case 0:
                int ledMode = ledManager.getLedMode();
                // Every branch of this inner switch returns, so case 0 never falls into case 1.
                switch (ledMode) {
                    case 0:
                        return null;
                    case 5:
                    case 2:
                        return CruxDataType.POWER_03S;
                    case 6:
                    case 3:
                        return CruxDataType.HEARTRATE;
                    case 4:
                    case 1:
                        return CruxDataType.SPEED;
                    default:
                        Logger.assert_(ledMode);
                        return null;
                }
            case 1:
                return CruxDataType.SEGMENT_AHEAD_BEHIND_TIME;
            case 2:
                StdPlanManager planManager = StdPlanManager.get();
                CruxPlanActionType actionType = planManager.getPrimaryActionType();
                return actionType != null ? actionType.getCruxDataType() : null;
        }

        Logger.assert_(override);
        return null;
    }
}
