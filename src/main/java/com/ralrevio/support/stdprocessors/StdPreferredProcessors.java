/*
 * Chooses, for each group of related data types, the one registered processor whose data should be
 * published, and lets processors ask whether they are that choice. Processors add and remove
 * themselves from a shared list, and any real change sets a flag under the same lock. onPoll runs
 * refresh when that flag is set and also on every tenth poll sequence. refresh ranks the list for
 * every group and stores or removes each winner in a map. getPreferred maps a data type to its
 * group and reads that map, so answers only change after a poll.
 */
package com.ralrevio.support.stdprocessors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Keeps track of all the StdProcessors registered for the connected sensors
 * 
 * We try to use the processor where the data is known rather than calculated
 * 
 */
public class StdPreferredProcessors extends StdManager {
    private static final String TAG = "StdPreferredProcessors";

    /**
     * The manager is built with a Context, which is why lint flags keeping it in a static field;
     * get() fills it once from StdApp.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdPreferredProcessors sInstance;

    /**
     * Holds all mutable state of the manager; every read or write of these fields synchronizes on
     * the single ML instance, which keeps the list, the map and the flag consistent with each
     * other.
     */
    private static class MustLock {

        /**
         * Set by a register that adds something or an unregister that removes something; cleared
         * by onPoll only after refresh has run.
         */
        boolean refreshNeeded;

        /**
         * Keyed by group; a missing key means the last refresh found no processor with a usable
         * value for that group.
         */
        @NonNull
        final Map<StdDataGroup, StdProcessor> preferredProcessors = new EnumMap<>(StdDataGroup.class);

        /**
         * Order matters: within a ranking tier the first processor in this list wins, so position
         * decides ties between equally good processors.
         */
        @NonNull
        final Array<StdProcessor> allProcessors = new Array<>();

    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Each of these three tags is non-null only when its config file exists at construction time,
     * and a non-null tag turns on verbose ranking logs for the SPEED, CADENCE or POWER search;
     * other groups always pass null.
     */
    @Nullable
    private final String mLogPower = StdFileManager.isSdCfgFileExists("cfg_StdPreferredProcessors_POWER") ? "POWER"
            : null;

    @Nullable
    private final String mLogCadence = StdFileManager.isSdCfgFileExists("cfg_StdPreferredProcessors_CADENCE") ? "CADENCE"
            : null;

    @Nullable
    private final String mLogSpeed = StdFileManager.isSdCfgFileExists("cfg_StdPreferredProcessors_SPEED") ? "SPEED"
            : null;

    public StdPreferredProcessors(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public StdProcessor getPreferred(@NonNull CruxDataType cruxDataType) {
        StdDataGroup group = StdDataGroup.fromStdDataType(cruxDataType);

        synchronized (ML) {
            return ML.preferredProcessors.get(group);
        }
    }

    public boolean isPreferred(@NonNull CruxDataType cruxDataType, @NonNull StdProcessor processor) {
        // Calling equals on the processor, not the result, means a null preferred entry simply
        // yields false.
        return processor.equals(getPreferred(cruxDataType));
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        synchronized (ML) {
            // Refreshes on every change and also whenever pollSequence is a multiple of 10, so processors
            // are re-ranked as their values turn fresh or stale even if none register or
            // unregister.
            if (ML.refreshNeeded || ((pollSequence % 10L) == 0)) {
                // Also refresh periodically, not only when the registered processors change
                refresh();
                // Cleared while still holding ML, so a register or unregister cannot slip in
                // between refresh and the reset and be forgotten.
                ML.refreshNeeded = false;
            }
        }
    }

    public void register(@NonNull StdProcessor processor) {
        synchronized (ML) {
            // A duplicate registration returns before refreshNeeded is set, so it triggers no
            // extra refresh.
            if (ML.allProcessors.contains(processor)) {
                return;
            }

            if (processor instanceof StdCadenceProcessorBike && ((StdCadenceProcessorBike) processor).isTickr()) {
                // If processor is a cadence bike processor powering from TICKR then treat it as last resort
                Log.i(TAG, "register cadence from TICKR, add to end", processor);
                ML.allProcessors.add(processor);
            } else {
                Log.i(TAG, "register", processor);
                // Inserting at index 0 puts the newest processor first in scan order, so it wins
                // ties against older ones.
                ML.allProcessors.add(0, processor);
            }
            ML.refreshNeeded = true;
        }
    }

    public void unregister(@NonNull StdProcessor processor) {
        synchronized (ML) {
            // Only an actual removal forces a refresh; an unknown processor is just logged as an
            // error.
            if (ML.allProcessors.remove(processor)) {
                Log.i(TAG, "unregister", processor, "removed");
                ML.refreshNeeded = true;
            } else {
                Log.e(TAG, "unregister", processor, "not found");
            }
        }
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
    }

    @Nullable
    private StdProcessor findBestProcessor(@NonNull StdDataGroup group, @NonNull Array<StdProcessor> allProcessors) {
        switch (group) {
        case SPEED:
            return findBestProcessor(mLogSpeed,
                    allProcessors,
                    CruxDefn.SPEED_BIKE,
                    CruxDefn.SPEED_GPS,
                    CruxDefn.SPEED_RUN,
                    CruxDefn.SPEED);

        case ELEVATION:
            for (StdProcessor processor : allProcessors) {
                // The barometric processor is returned even if it currently has no value at all,
                // because none of its values are checked here.
                if (processor instanceof StdElevationProcessorBarom) {
                    return processor;
                }
            }
            return findBestProcessor(null, allProcessors, CruxDefn.ELEVATION_BAROM, CruxDefn.ELEVATION_GPS,
                    CruxDefn.ELEVATION_ROUTE);

        case GRADE:
            for (StdProcessor processor : allProcessors) {
                if (processor instanceof StdElevationProcessorBarom) {
                    return processor;
                }
            }
            // The fallback ranking is reached only when no barometric elevation processor is
            // registered.
            return findBestProcessor(null, allProcessors, CruxDefn.GRADE_BAROM, CruxDefn.GRADE_GPS,
                    CruxDefn.GRADE_ROUTE, CruxDefn.GRADE);

        case CADENCE:
            return findBestProcessor(mLogCadence, allProcessors, CruxDefn.CADENCE_BIKE, CruxDefn.CADENCE_RUN,
                    CruxDefn.CADENCE);

        case POWER:
            return findBestProcessor(mLogPower, allProcessors, CruxDefn.POWER_BIKE, CruxDefn.POWER);

        case LOCATION:
            return findBestProcessor(null, allProcessors, CruxDefn.LAT_GPS, CruxDefn.LAT_ROUTE);

        default:
            return findBestProcessor(null, allProcessors, CruxDefn.instant(group.getCruxDataType()));

        }
    }

    /**
     * Called from onPoll while ML is already held; Java monitors are re-entrant, so the nested
     * synchronized block does not deadlock.
     */
    private void refresh() {
        synchronized (ML) {
            for (StdDataGroup group : StdDataGroup.VALUES) {
                StdProcessor processor = findBestProcessor(group, ML.allProcessors);

                if (processor != null) {
                    // put returns the old winner, which is used only for logging.
                    StdProcessor previous = ML.preferredProcessors.put(group, processor);

                    if (previous == null) {
                        Log.i(TAG, "refresh", group, "setting", processor);
                    } else {
                        int sensorId = processor.getSensorId();

                        // Compares sensor ids, so a switch between two processors of the same
                        // sensor is not logged.
                        if (previous.getSensorId() != sensorId) {
                            Log.i(TAG, "refresh " + group + " changing", previous, "to", processor);
                        }
                    }
                } else {
                    // With no candidate the group is dropped, so getPreferred starts returning
                    // null for it.
                    StdProcessor previous = ML.preferredProcessors.remove(group);
                    if (previous != null) {
                        Log.w(TAG, "refresh", group, "removing", previous);
                    }
                }
            }
        }
    }

    @NonNull
    public static synchronized StdPreferredProcessors get() {
        if (null == sInstance) {
            sInstance = StdApp.getManager(StdPreferredProcessors.class);
        }
        return sInstance;
    }

    @Nullable
    private static StdProcessor findBestProcessor(@Nullable String tag, @NonNull Array<StdProcessor> allProcessors,
            @NonNull CruxDefn... defns) {
        StdProcessor bestKnown = null;
        StdProcessor bestReported = null;
        StdProcessor bestSourced = null;

        for (CruxDefn defn : defns) {
            for (StdProcessor processor : allProcessors) {
                // A null value means the processor does not provide this definition, and it is
                // skipped for this definition only.
                StdValue value = processor.getValue(defn);

                if (value == null) {
                    continue;
                }

                // States are tested in this order, so a value that is several things at once
                // counts only in the highest tier it matches.
                if (value.isFresh()) {
                    if (tag != null)
                        Log.v(TAG, tag, "findBestProcessor fresh", processor, value);
                    return processor;
                }

                if (value.isKnown()) {
                    // Only the first hit in each tier is kept; later ones are logged but never
                    // replace it.
                    if (bestKnown == null) {
                        bestKnown = processor;
                    }
                    if (tag != null)
                        Log.v(TAG, tag, "findBestProcessor known", processor, value);
                    continue;
                }

                if (value.isReported()) {
                    if (bestReported == null) {
                        bestReported = processor;
                    }
                    if (tag != null)
                        Log.v(TAG, tag, "findBestProcessor reported", processor, value);
                    continue;
                }

                if (value.isSourced()) {
                    if (bestSourced == null) {
                        bestSourced = processor;
                    }
                    if (tag != null)
                        Log.v(TAG, tag, "findBestProcessor sourced", processor, value);
                    // A value matching none of the four states is ignored and does not make its
                    // processor a candidate.
                    continue;
                }
            }
        }

        // Tiers are resolved strictly: any known candidate beats every reported or sourced one,
        // whatever definition each came from.
        if (bestKnown != null) {
            if (tag != null)
                Log.v(TAG, tag, "findBestProcessor using known", bestKnown);
            return bestKnown;
        }

        if (bestReported != null) {
            if (tag != null)
                Log.v(TAG, tag, "findBestProcessor using reported", bestReported);
            return bestReported;
        }

        if (bestSourced != null) {
            if (tag != null)
                Log.v(TAG, tag, "findBestProcessor using sourced", bestSourced);
            return bestSourced;
        }

        if (tag != null)
            Log.v(TAG, tag, "findBestProcessor nothing");
        // Null when no processor had a value in any of the four states, including when the list is
        // empty.
        return null;
    }

    /**
     * Each group names a representative data type, which the default ranking case turns into the
     * instant definition it searches. Source-specific groups such as ELEVATION_BAROM are preferred
     * separately from their generic group.
     */
    private enum StdDataGroup {
        ACCEL(CruxDataType.ACCEL_X),

        CADENCE(CruxDataType.CADENCE),
        CADENCE_BIKE(CruxDataType.CADENCE_BIKE),
        CADENCE_RUN(CruxDataType.CADENCE_RUN),

        CALORIES(CruxDataType.CALORIE_RATE),

        ELEVATION(CruxDataType.ELEVATION),
        ELEVATION_BAROM(CruxDataType.ELEVATION_BAROM),
        ELEVATION_GPS(CruxDataType.ELEVATION_GPS),
        ELEVATION_ROUTE(CruxDataType.ELEVATION_ROUTE),

        HEART(CruxDataType.HEARTRATE),

        LOCATION(CruxDataType.LAT),
        LOCATION_GPS(CruxDataType.LAT_GPS),
        LOCATION_ROUTE(CruxDataType.LAT_ROUTE),

        POWER(CruxDataType.POWER),
        POWER_BIKE(CruxDataType.POWER_BIKE),

        SPEED(CruxDataType.SPEED),
        SPEED_BIKE(CruxDataType.SPEED_BIKE),
        SPEED_GPS(CruxDataType.SPEED_GPS),
        SPEED_RUN(CruxDataType.SPEED_RUN),

        TEMPERATURE(CruxDataType.TEMPERATURE),

        TYRE_PRESSURE_FRONT(CruxDataType.TYRE_PRESSURE_FRONT),
        TYRE_PRESSURE_REAR(CruxDataType.TYRE_PRESSURE_REAR),

        MOTION(CruxDataType.MA_SMOOTHNESS),

        NIKE_FUEL(CruxDataType.NIKE_FUEL_RATE),

        HEMOGLOBIN_CONCENTRATION(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION),
        HEMOGLOBIN_SATURATATION(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT),

        GEAR_FRONT(CruxDataType.GEAR_INDEX_FRONT), GEAR_REAR(CruxDataType.GEAR_INDEX_REAR),

        GRADE(CruxDataType.GRADE);

        /**
         * Cached because values() builds a new array on every call, and refresh loops over all
         * groups on each run.
         */
        static final StdDataGroup[] VALUES = values();

        @NonNull
        private final CruxDataType mCruxDataType;

        StdDataGroup(@NonNull CruxDataType cruxDataType) {
            this.mCruxDataType = cruxDataType;
        }

        @NonNull
        CruxDataType getCruxDataType() {
            return mCruxDataType;
        }

        @NonNull
        private static StdDataGroup fromStdDataType(@NonNull CruxDataType cruxDataType) {
            switch (cruxDataType) {
            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
                return ACCEL;

            case GRADE:
            case GRADE_GPS:
            case GRADE_BAROM:
            case GRADE_ROUTE:
                return GRADE;

            case ASCENT:
            case DESCENT:
            case ELEVATION:
            case VERT_SPEED:
                return ELEVATION;
            case ASCENT_ROUTE:
            case DESCENT_ROUTE:
            case ELEVATION_ROUTE:
            case VERT_SPEED_ROUTE:
                return ELEVATION_ROUTE;
            case ASCENT_BAROM:
            case DESCENT_BAROM:
            case ELEVATION_BAROM:
            case VERT_SPEED_BAROM:
            case PRESSURE_BAROM:
                return ELEVATION_BAROM;
            case ASCENT_GPS:
            case DESCENT_GPS:
            case ELEVATION_GPS:
            case VERT_SPEED_GPS:
                return ELEVATION_GPS;

            case CADENCE:
            case REVS:
                return CADENCE;
            case CADENCE_BIKE:
            case CRANK_REVS:
                return CADENCE_BIKE;
            case CADENCE_RUN:
            case RUN_STRIDES:
                return CADENCE_RUN;

            case CALORIES:
            case CALORIE_RATE:
                return CALORIES;

            case GEAR_INDEX_FRONT:
            case GEAR_COUNT_FRONT:
                return GEAR_FRONT;
            case GEAR_INDEX_REAR:
            case GEAR_COUNT_REAR:
                return GEAR_REAR;

            case SPEED:
            case DISTANCE:
            case SPD_ZONE:
            case GAP:
                return SPEED;
            case POWER:
            case POWER_TO_WEIGHT:
            case WORK:
            case PWR_ZONE:
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
            case PIONEER_PM_EFFICIENCY:
                return POWER;
            case SPEED_BIKE:
            case DISTANCE_BIKE:
                return SPEED_BIKE;
            case SPEED_GPS:
            case DISTANCE_GPS:
                return SPEED_GPS;
            case SPEED_RUN:
            case DISTANCE_RUN:
                return SPEED_RUN;

            case HEADING:
            case HOR_ACC:
            case LAT:
            case LON:
                return LOCATION;
            case HEADING_GPS:
            case HOR_ACC_GPS:
            case LAT_GPS:
            case LON_GPS:
                return LOCATION_GPS;
            case HEADING_ROUTE:
            case HOR_ACC_ROUTE:
            case LAT_ROUTE:
            case LON_ROUTE:
                return LOCATION_ROUTE;

            case HEARTRATE:
            case HEART_BEATS:
            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case TIZ_HR_BURN:
            case TIZ_HR_BURST:
            case BB_ZONE:
            case HEARTRATE_ZONE:
            case HEARTRATE_PERC:
                return HEART;

            case MA_GCT_MS:
            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
            case MA_VERT_OCS_CM:
                return MOTION;

            case POWER_BIKE:
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
            case POWER_BIKE_RIGHT:
            case POWER_BIKE_RIGHT_PERC:
            case POWER_BIKE_NP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
            case POWER_BIKE_VI:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case TORQUE_BIKE:
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
            case WORK_BIKE:
                return POWER_BIKE;

            case NIKE_FUEL:
            case NIKE_FUEL_RATE:
                return NIKE_FUEL;

            case TEMPERATURE:
                return TEMPERATURE;

            case HEMOGLOBIN_SATURATED_PERCENT:
                return HEMOGLOBIN_SATURATATION;
            case HEMOGLOBIN_TOTAL_CONCENTRATION:
                return HEMOGLOBIN_CONCENTRATION;

            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_FRONT_OK:
                return TYRE_PRESSURE_FRONT;
            case TYRE_PRESSURE_REAR:
            case TYRE_PRESSURE_REAR_OK:
                return TYRE_PRESSURE_REAR;

            case DURATION_ACTIVE:
            case SEGMENT_DURATION_ACTIVE:
            case SEGMENT_DURATION_ESTIMATED:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DISTANCE_REMAINING:
            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case TIME:
            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case KICKR_ERG:
            case KICKR_LVL:
            case KICKR_RES:
            case KICKR_MODE:
            case WORKOUT_TYPE:
            case RELATIVE_EFFORT:
            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
            case PLAN_INTERVAL_INDEX:
            case PLAN_INTERVAL_COUNT:
                // These types come from elsewhere, so asking for their preferred processor is
                // treated as a misuse and reported.
                Hockey.assert_(cruxDataType + " not available from a preferred processor");
                return ACCEL;
            }

            // Reached only by types with no case above.
            Hockey.assert_(cruxDataType);
            return ACCEL;
        }
    }

}
