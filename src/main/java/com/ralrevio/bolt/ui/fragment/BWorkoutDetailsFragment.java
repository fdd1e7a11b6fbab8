/*
 * Shows the stored summary of one workout as a menu of labelled rows, with footer actions to step
 * to the workouts next to it in the list. create stores the workout ID in the fragment arguments.
 * onCreate loads the workout list, drops duplicate IDs, finds this workout and its two neighbours,
 * and then picks the footer layout. The inner Adapter rebuilds the rows from mWorkout each time
 * recreateItems runs, and adds a section only when that section's values exist. While the page is
 * resumed, a DAO listener returns to the workout page if this workout is deleted; onCreate does
 * the same if the workout is not in the list.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.cfg.BStdFormatter;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.utility.CruxDefnTypeUtils;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * mWorkout, the neighbour IDs and mFooterInfo are assigned only in onCreate; the footer handling
 * and the adapter only read them.
 */
public class BWorkoutDetailsFragment extends BMenuFragment {

    @NonNull
    private static final Logger L = new Logger("BWorkoutDetailsFragment");

    /**
     * Stays null when onCreate cannot find the workout, so recreateItems must check it before
     * building rows.
     */
    private StdPeriodDao mWorkout;

    /**
     * Back-only default, kept when onCreate returns early because the workout is missing;
     * otherwise onCreate replaces it with one of four layouts.
     */
    @NonNull
    private BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NONE);

    /**
     * -1 means there is no such neighbour; otherwise it holds the ID of the list entry right after
     * this workout.
     */
    private int mPrevWorkoutId = -1;

    /**
     * -1 means there is no such neighbour; otherwise it holds the ID of the list entry right
     * before this workout.
     */
    private int mNextWorkoutId = -1;

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final StdPeriodDao.Listener mStdPeriodDaoListener = new StdPeriodDao.Listener() {
        @Override
        protected void onWorkoutDeleted(final @NonNull StdWorkoutId id) {
            // Compares the deleted workout's number with this page's argument ID, so deleting any
            // other workout is ignored.
            if (id.getWorkoutNum() == workoutId()) {
                L.i("<< StdPeriodDao onWorkoutDeleted", id, "force close");
                getParent().showWorkoutPage();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uptime at entry, used only to log how long onCreate took.
        long then = TimePeriod.upTimeMs();
        L.i("onCreate");

        super.onCreate(savedInstanceState);

        final List<StdPeriodDao> dbWorkouts = StdPeriodDao.queryWorkoutsForList();
        final Set<Integer> ids = new HashSet<>();

        // Walks with an explicit iterator so entries can be removed during the walk; the first
        // entry with a given ID is kept and later ones are dropped, e.g. IDs [5, 3, 5, 2] become
        // [5, 3, 2]. Adding an ID that is already in the set changes nothing.
        for (Iterator<StdPeriodDao> iter = dbWorkouts.iterator(); iter.hasNext(); ) {
            final int id = iter.next().getWorkoutId();
            if (ids.contains(id)) {
                L.e("onCreate duplicate workout ID found", id);
                iter.remove();
            }
            ids.add(id);
        }

        final int workoutId = workoutId();
        final int size = dbWorkouts.size();

        // All three indexes start at -1, meaning not found, and the checks after the loop rely on
        // that value.
        int workoutIndex = -1, prevWorkoutIndex = -1, nextWorkoutIndex = -1;

        // Single pass: every entry before the match overwrites nextWorkoutIndex, so it ends on the
        // entry just before the match; the first entry after the match becomes prevWorkoutIndex
        // and the loop stops. For IDs [9, 7, 4] and workoutId 7 this gives next = 9 and prev = 4;
        // for workoutId 9, next stays -1 and prev = 7.
        for (int i = 0; i < size; i++) {
            final StdPeriodDao workoutDao = dbWorkouts.get(i);

            if (workoutIndex == -1) {
                if (workoutDao.getWorkoutId() == workoutId) {
                    workoutIndex = i;
                } else {
                    nextWorkoutIndex = i;
                }
            } else if (prevWorkoutIndex == -1) {
                prevWorkoutIndex = i;
                break;
            }
        }

        // The workout is not in the list, so the page leaves at once and the footer keeps its
        // Back-only default.
        if (workoutIndex == -1) {
            L.e("onCreate queryWorkout FAILED", workoutId);
            getParent().showWorkoutPage();
            return;
        }

        if (prevWorkoutIndex >= 0) {
            mPrevWorkoutId = dbWorkouts.get(prevWorkoutIndex).getWorkoutId();
        }

        if (nextWorkoutIndex >= 0) {
            mNextWorkoutId = dbWorkouts.get(nextWorkoutIndex).getWorkoutId();
        }

        mWorkout = dbWorkouts.get(workoutIndex);

        // Both flags come from the -1 sentinel, so an unset neighbour ID can never lead to a PREV
        // or NEXT action.
        final boolean hasNextWorkout = mNextWorkoutId >= 0;
        final boolean hasPrevWorkout = mPrevWorkoutId >= 0;

        // Left is always Back. The centre slot shows PREV only when a prev ID exists. The right
        // slot shows NEXT when a next ID exists and PUSH_HISTORY_TOTALS otherwise, so the workout
        // at the start of the list shows the totals action there.
        if (hasNextWorkout && hasPrevWorkout) {
            mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
                    BFooterView.FooterAction.WORKOUT_DETAILS_PREV,
                    BFooterView.FooterAction.WORKOUT_DETAILS_NEXT);
        } else if (hasNextWorkout) {
            mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
                    BFooterView.FooterAction.NONE,
                    BFooterView.FooterAction.WORKOUT_DETAILS_NEXT);
        } else if (hasPrevWorkout) {
            mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
                    BFooterView.FooterAction.WORKOUT_DETAILS_PREV,
                    BFooterView.FooterAction.PUSH_HISTORY_TOTALS);
        } else {
            mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
                    BFooterView.FooterAction.NONE,
                    BFooterView.FooterAction.PUSH_HISTORY_TOTALS);
        }

        L.i("onCreate took", TimePeriod.upTimeElapsedMs(then), "ms");
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        // Page type for this screen, with 0 as the second constructor argument.
        return new BPageDefn(BPageDefn.BPageType.WORKOUT_DETAILS, 0);
    }

    @NonNull
    @Override
    protected Logger L() {
        // Hands the file's static logger to the base class.
        return L;
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context ctx) {
        // The base class gets its adapter here; the rows come from that adapter's recreateItems.
        return new Adapter(ctx);
    }

    private int workoutId() {
        // Reads the ID that create put into the arguments bundle, so the fragment must be built
        // through create or be given the same "workoutId" key some other way.
        return getArguments().getInt("workoutId");
    }

    @NonNull
    public static Fragment create(int workoutId) {
        // Factory: the ID travels in the arguments bundle rather than in a field, and workoutId
        // later reads it back from there.
        BWorkoutDetailsFragment f = new BWorkoutDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("workoutId", workoutId);
        f.setArguments(bundle);
        return f;
    }

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        switch (action) {
            case WORKOUT_DETAILS_PREV:
                // onCreate only places PREV and NEXT in the footer when the matching ID is at
                // least 0, so a negative value here breaks that rule.
                Logger.assertTrue(mPrevWorkoutId >= 0, "unexpected mPrevWorkoutId", mPrevWorkoutId);
                getParent().showWorkoutDetailsFragment(mPrevWorkoutId);
                return true;

            case WORKOUT_DETAILS_NEXT:
                Logger.assertTrue(mNextWorkoutId >= 0, "unexpected mNextWorkoutId", mNextWorkoutId);
                getParent().showWorkoutDetailsFragment(mNextWorkoutId);
                return true;


            default:
                // Back, PUSH_HISTORY_TOTALS and every other action go to the base class.
                return super.onFooterAction(action);
        }
    }

    //
    // UI OVERRIDES
    //


    @Override
    public void onResume() {
        super.onResume();

        mStdPeriodDaoListener.start(getActivity());
        // shows the workout page if this workout is deleted
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the listener started in onResume, so a deletion while paused does not trigger
        // navigation.
        mStdPeriodDaoListener.stop();
    }

    @NonNull
    private StdFormatter fmt() {
        // Shared formatter used by addPair and the format helpers; recreateItems also keeps its
        // own local copy of the same instance.
        return StdFormatter.get();
    }

    @Override
    protected boolean isLeftFooterBack() {
        // Marks the left footer slot as Back, which matches the BACK action in each footer layout
        // built in onCreate.
        return true;
    }

    /**
     * Builds all menu rows from mWorkout; the inner class reads the fragment's fields directly, so
     * it must not run useful work before onCreate has set mWorkout.
     */
    private class Adapter extends BMenuAdapter {
        public Adapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {

            // Covers the early return in onCreate; the menu is then left without rows.
            if (mWorkout == null) {
                L.e("recreateItems workout null");
                return;
            }

            final Activity activity = getActivityNonNull();

            final BCfgManager cfg = BCfgManager.get();
            // The unit flags are read once per rebuild and passed to every label lookup, so all
            // labels on the page use the same unit settings.
            final boolean isUserMetric_SpeedDistance = cfg.isUserMetric_SpeedDistance();
            final boolean isUserMetric_Elevation = cfg.isUserMetric_Elevation();
            final boolean isUserMetric_Temperature = cfg.isUserMetric_Temperature();

            // Reloads the workout from the database before any value is read, so each rebuild
            // shows current data and not the values loaded in onCreate.
            mWorkout.refresh(StdDatabaseManager.db());

            // Removes the previous rows; without this, each rebuild would append a second copy of
            // the page.
            clear();

            // CRUX_DEFN

            final String activeLabel = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DURATION_ACTIVE, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            // These labels are resolved up front, even for sections that may later be skipped,
            // because several of them are shared by rows in different places.
            final String pausedLabel = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DURATION_PAUSED, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String totalLabel = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DURATION_TOTAL, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String distanceLabel = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DISTANCE, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String caloriesLabel = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.CALORIES, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String powerNP = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.POWER_BIKE_NP, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String powerTSS = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.POWER_BIKE_TSS, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String powerIF = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.POWER_BIKE_IF, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String mechWork = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.MECHANICAL_WORK_BIKE, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String powerLR = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.POWER_BIKE_LR_BALANCE_AVG, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String ascentLabel = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.ASCENT, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String descentLabel = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DESCENT, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));

            // strings

            final String avgLabel = getStringNonNull(R.string.workout_details_avg);
            final String maxLabel = getStringNonNull(R.string.workout_details_max);
            final String minLabel = getStringNonNull(R.string.workout_details_min);

            // The three durations are in milliseconds and each is used twice: once formatted as
            // text and once to adjust its row title.
            final TimeInstant startTime = mWorkout.getStartTime();
            final long activeDurationMs = mWorkout.getActiveDurationMs();
            final long pausedDurationMs = mWorkout.getPausedDurationMs();
            final long totalDurationMs = mWorkout.getTotalDurationMs();

            // The date is upper-cased using the device's default locale, so the result depends on
            // the current language setting.
            final String date = startTime.format("dd LLL yyyy").toUpperCase(Locale.getDefault());
            // The time uses the user's configured time format, with "@ " in front.
            final String time = startTime.format("@ " + StdCfgManager.get().getUserTimeFormat());

            final StdFormatter stdFmt = StdFormatter.get();
            final String strPaused = stdFmt.fmtDuration(pausedDurationMs);
            final String strTotal = stdFmt.fmtDuration(totalDurationMs);
            final String strActive = stdFmt.fmtDuration(activeDurationMs);

            // headers

            add(new BMenuItemTitle(date, time));

            // fixDurationTitle receives both the label and the duration in milliseconds, so a
            // title can change with the length of the duration.
            final String strActiveTitle = BStdFormatter.fixDurationTitle(activity, activeLabel, activeDurationMs);
            final BMenuItemRow.BMenuItemRowValue durationActiveItem = new BMenuItemRow.BMenuItemRowValue(strActiveTitle, CruxDefnType.DURATION_ACTIVE, strActive);
            // Distance uses the default overload, so the row shows a formatted 0 instead of
            // disappearing when no distance was stored.
            final BMenuItemRow.BMenuItemRowValue distanceItem = new BMenuItemRow.BMenuItemRowValue(distanceLabel, CruxDefnType.DISTANCE, format(CruxDefnType.DISTANCE, 0));

            // Only this first row overrides isSelectable to return true; at the bottom of the
            // file, isMenuSelectable returns false for the menu as a whole.
            add(new BMenuItemRow(durationActiveItem, distanceItem) {
                    @Override
                    protected boolean isSelectable() {
                        return true;
                    }
                });

            // SPEED

            final String fmtSpeedAvg = format(CruxDefnType.SPEED_AVG);
            final String fmtSpeedMax = format(CruxDefnType.SPEED_MAX);
            // The overload without a default returns null when a value is missing, so the speed
            // section appears only when both average and maximum were recorded.
            if ((fmtSpeedAvg != null) && (fmtSpeedMax != null)) {
                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_speed), true));

                final BMenuItemRow.BMenuItemRowValue speedAvgItem = new BMenuItemRow.BMenuItemRowValue(avgLabel, CruxDefnType.SPEED_AVG, fmtSpeedAvg);
                final BMenuItemRow.BMenuItemRowValue speedMaxItem = new BMenuItemRow.BMenuItemRowValue(maxLabel, CruxDefnType.SPEED_MAX, fmtSpeedMax);
                add(new BMenuItemRow(speedAvgItem, speedMaxItem));
            }

            // POWER

            final String fmtPwrAvg = format(CruxDefnType.POWER_AVG);
            final String fmtPwrMax = format(CruxDefnType.POWER_MAX);
            // The power section, including its zones and peak averages, appears only when both
            // average and maximum power exist.
            if ((fmtPwrAvg != null) && (fmtPwrMax != null)) {
                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_power), true));

                final BMenuItemRow.BMenuItemRowValue avgPowerItem = new BMenuItemRow.BMenuItemRowValue(avgLabel, CruxDefnType.POWER_AVG, fmtPwrAvg);
                final BMenuItemRow.BMenuItemRowValue maxPowerItem = new BMenuItemRow.BMenuItemRowValue(maxLabel, CruxDefnType.POWER_MAX, fmtPwrMax);
                add(new BMenuItemRow(avgPowerItem, maxPowerItem));

                // NP, TSS, IF, mechanical work and L/R balance use the default overload, so they
                // show 0 instead of being hidden whenever the power section appears.
                final BMenuItemRow.BMenuItemRowValue powerNPItem = new BMenuItemRow.BMenuItemRowValue(powerNP, CruxDefnType.POWER_BIKE_NP, format(CruxDefnType.POWER_BIKE_NP, 0));
                final BMenuItemRow.BMenuItemRowValue powerTSSItem = new BMenuItemRow.BMenuItemRowValue(powerTSS, CruxDefnType.POWER_BIKE_TSS, format(CruxDefnType.POWER_BIKE_TSS, 0));
                add(new BMenuItemRow(powerNPItem, powerTSSItem));

                final BMenuItemRow.BMenuItemRowValue powerIFItem = new BMenuItemRow.BMenuItemRowValue(powerIF, CruxDefnType.POWER_BIKE_IF, format(CruxDefnType.POWER_BIKE_IF, 0));
                final BMenuItemRow.BMenuItemRowValue mechWorkItem = new BMenuItemRow.BMenuItemRowValue(mechWork, CruxDefnType.MECHANICAL_WORK_BIKE, format(CruxDefnType.MECHANICAL_WORK_BIKE, 0));
                add(new BMenuItemRow(powerIFItem, mechWorkItem));

                final BMenuItemRow.BMenuItemRowValue lrBalanceItem = new BMenuItemRow.BMenuItemRowValue(powerLR, CruxDefnType.POWER_BIKE_LR_BALANCE_AVG, format(CruxDefnType.POWER_BIKE_LR_BALANCE_AVG, 0));
                add(new BMenuItemRow(lrBalanceItem));
                
                // Zones 1 to 6 default to 0, so a missing zone adds nothing to the sum; the zone
                // header and graph appear only when the six together have a positive total.
                final double pwr1 = mWorkout.getValue(CruxDataType.TIZ_PWR1, CruxAvgType.ACCUM, 0.0);
                final double pwr2 = mWorkout.getValue(CruxDataType.TIZ_PWR2, CruxAvgType.ACCUM, 0.0);
                final double pwr3 = mWorkout.getValue(CruxDataType.TIZ_PWR3, CruxAvgType.ACCUM, 0.0);
                final double pwr4 = mWorkout.getValue(CruxDataType.TIZ_PWR4, CruxAvgType.ACCUM, 0.0);
                final double pwr5 = mWorkout.getValue(CruxDataType.TIZ_PWR5, CruxAvgType.ACCUM, 0.0);
                final double pwr6 = mWorkout.getValue(CruxDataType.TIZ_PWR6, CruxAvgType.ACCUM, 0.0);
                final double pwrSum = pwr1 + pwr2 + pwr3 + pwr4 + pwr5 + pwr6;
                if (pwrSum > 0) {
                    add(new BMenuItemHeader(getStringNonNull(R.string.history_card_title_power_zones), true));
                    // Zones 7 and 8 default to -1 rather than 0, so a missing zone can be told
                    // apart from a recorded zero. For example, pwr7 = 120 with zone 8 missing
                    // gives a 7-value graph, while pwr7 = -1 gives a 6-value graph.
                    final double pwr7 = mWorkout.getValue(CruxDataType.TIZ_PWR7, CruxAvgType.ACCUM, -1.0);
                    if (pwr7 >= 0) {
                        // Zone 8 is read only after zone 7 is found, so zone 8 alone never widens
                        // the graph.
                        final double pwr8 = mWorkout.getValue(CruxDataType.TIZ_PWR8, CruxAvgType.ACCUM, -1.0);
                        if (pwr8 >= 0) {
                            add(new BMenuItemZoneGraph(pwr1, pwr2, pwr3, pwr4, pwr5, pwr6, pwr7, pwr8));
                        } else {
                            add(new BMenuItemZoneGraph(pwr1, pwr2, pwr3, pwr4, pwr5, pwr6, pwr7));
                        }
                    } else {
                        add(new BMenuItemZoneGraph(pwr1, pwr2, pwr3, pwr4, pwr5, pwr6));
                    }
                }
                
                // This header is always added inside the power section, even if every addPair
                // below finds no value and adds nothing.
                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_power_max_avgs), true));
                
                // Each call adds a row only when that peak-average value exists, so the list can
                // be shorter than the nine types requested.
                addPair(CruxDefnType.POWER_03S_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                addPair(CruxDefnType.POWER_05S_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                addPair(CruxDefnType.POWER_20S_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                addPair(CruxDefnType.POWER_30S_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                addPair(CruxDefnType.POWER_60S_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                
                addPair(CruxDefnType.POWER_05M_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                addPair(CruxDefnType.POWER_20M_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                addPair(CruxDefnType.POWER_30M_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
                addPair(CruxDefnType.POWER_60M_MAX, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature);
            }

            // ELEVATION

            final String fmtElevationAscent = format(CruxDefnType.ASCENT);
            final String fmtElevationDescent = format(CruxDefnType.DESCENT);
            final String fmtElevationMin = format(CruxDefnType.ELEVATION_MIN);
            final String fmtElevationMax = format(CruxDefnType.ELEVATION_MAX);
            // All four elevation values must exist; if any one is missing, the whole section is
            // left out.
            if ((fmtElevationAscent != null) && (fmtElevationDescent != null) && (fmtElevationMin != null) && (fmtElevationMax != null)) {

                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_elevation), true));

                final BMenuItemRow.BMenuItemRowValue elevationAscent = new BMenuItemRow.BMenuItemRowValue(ascentLabel, CruxDefnType.ASCENT, fmtElevationAscent);
                final BMenuItemRow.BMenuItemRowValue elevationDescent = new BMenuItemRow.BMenuItemRowValue(descentLabel, CruxDefnType.DESCENT, fmtElevationDescent);
                add(new BMenuItemRow(elevationAscent, elevationDescent));

                final BMenuItemRow.BMenuItemRowValue elevationMin = new BMenuItemRow.BMenuItemRowValue(minLabel, CruxDefnType.ELEVATION_MIN, fmtElevationMin);
                final BMenuItemRow.BMenuItemRowValue elevationMax = new BMenuItemRow.BMenuItemRowValue(maxLabel, CruxDefnType.ELEVATION_MAX, fmtElevationMax);
                add(new BMenuItemRow(elevationMin, elevationMax));
            }

            // CADENCE

            final String fmtCadenceAvg = format(CruxDefnType.CADENCE_AVG);
            final String fmtCadenceMax = format(CruxDefnType.CADENCE_MAX);
            if ((fmtCadenceAvg != null) && (fmtCadenceMax != null)) {
                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_cadence), true));

                BMenuItemRow.BMenuItemRowValue cadenceAvg = new BMenuItemRow.BMenuItemRowValue(avgLabel, CruxDefnType.CADENCE_AVG, fmtCadenceAvg);
                BMenuItemRow.BMenuItemRowValue cadenceMax = new BMenuItemRow.BMenuItemRowValue(maxLabel, CruxDefnType.CADENCE_MAX, fmtCadenceMax);
                add(new BMenuItemRow(cadenceAvg, cadenceMax));
            }

            // HEARTRATE

            final String fmtHeartrateAvg = format(CruxDefnType.HEARTRATE_AVG);
            final String fmtHeartrateMax = format(CruxDefnType.HEARTRATE_MAX);
            // Calories appear only inside this heart-rate section and default to 0, so workouts
            // without heart-rate data show no calories row.
            if ((fmtHeartrateAvg != null) && (fmtHeartrateMax != null)) {
                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_heartrate), true));

                final BMenuItemRow.BMenuItemRowValue heartrateAvg = new BMenuItemRow.BMenuItemRowValue(avgLabel, CruxDefnType.HEARTRATE_AVG, fmtHeartrateAvg);
                final BMenuItemRow.BMenuItemRowValue heartrateMax = new BMenuItemRow.BMenuItemRowValue(maxLabel, CruxDefnType.HEARTRATE_MAX, fmtHeartrateMax);
                final BMenuItemRow.BMenuItemRowValue caloriesItem = new BMenuItemRow.BMenuItemRowValue(caloriesLabel, CruxDefnType.CALORIES, format(CruxDefnType.CALORIES, 0));
                add(new BMenuItemRow(heartrateAvg, heartrateMax, caloriesItem));

                // Unlike the power zones, the heart-rate zone header and graph have no sum check;
                // they are always added with this section, and missing zones count as 0.
                add(new BMenuItemHeader(getStringNonNull(R.string.history_card_title_heartrate_zones), true));
                final double hrAccum1 = mWorkout.getValue(CruxDataType.TIZ_HR1, CruxAvgType.ACCUM, 0.0);
                final double hrAccum2 = mWorkout.getValue(CruxDataType.TIZ_HR2, CruxAvgType.ACCUM, 0.0);
                final double hrAccum3 = mWorkout.getValue(CruxDataType.TIZ_HR3, CruxAvgType.ACCUM, 0.0);
                final double hrAccum4 = mWorkout.getValue(CruxDataType.TIZ_HR4, CruxAvgType.ACCUM, 0.0);
                final double hrAccum5 = mWorkout.getValue(CruxDataType.TIZ_HR5, CruxAvgType.ACCUM, 0.0);
                add(new BMenuItemZoneGraph(hrAccum1, hrAccum2, hrAccum3, hrAccum4, hrAccum5));
            }

            // TEMPERATURE

            final String fmtTemperatureMin = format(CruxDefnType.TEMPERATURE_MIN);
            final String fmtTemperatureAvg = format(CruxDefnType.TEMPERATURE_AVG);
            final String fmtTemperatureMax = format(CruxDefnType.TEMPERATURE_MAX);
            // Minimum, average and maximum temperature must all exist for the row to appear.
            if ((fmtTemperatureMin != null) && (fmtTemperatureAvg != null) && (fmtTemperatureMax != null)) {
                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_temperature), true));
                final BMenuItemRow.BMenuItemRowValue temperatureMin = new BMenuItemRow.BMenuItemRowValue(minLabel, CruxDefnType.TEMPERATURE_MIN, fmtTemperatureMin);
                final BMenuItemRow.BMenuItemRowValue temperatureAvg = new BMenuItemRow.BMenuItemRowValue(avgLabel, CruxDefnType.TEMPERATURE_AVG, fmtTemperatureAvg);
                final BMenuItemRow.BMenuItemRowValue temperatureMax = new BMenuItemRow.BMenuItemRowValue(maxLabel, CruxDefnType.TEMPERATURE_MAX, fmtTemperatureMax);
                add(new BMenuItemRow(temperatureMin, temperatureAvg, temperatureMax));
            }

            // MUSCLE_OXYGEN_SATURATED_PERCENT
            final String strSmo2Avg = format(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_AVG);
            final String strSmo2Max = format(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_MAX);
            // Both muscle-oxygen values must be present before the header and row are added.
            if ((strSmo2Avg != null) && (strSmo2Max != null)) {
                add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_smo2), true));
                final BMenuItemRow.BMenuItemRowValue SMO2Avg = new BMenuItemRow.BMenuItemRowValue(avgLabel, CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_AVG, strSmo2Avg);
                final BMenuItemRow.BMenuItemRowValue SMO2Max = new BMenuItemRow.BMenuItemRowValue(maxLabel, CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_MAX, strSmo2Max);
                add(new BMenuItemRow(SMO2Avg, SMO2Max));
            }

            // TIME

            add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_time), true));

            final String strPausedTitle = BStdFormatter.fixDurationTitle(activity, pausedLabel, pausedDurationMs);
            final BMenuItemRow.BMenuItemRowValue durationPausedItem = new BMenuItemRow.BMenuItemRowValue(strPausedTitle, CruxDefnType.DURATION_PAUSED, strPaused);
            final String strTotalTitle = BStdFormatter.fixDurationTitle(activity, totalLabel, totalDurationMs);
            final BMenuItemRow.BMenuItemRowValue durationTotalItem = new BMenuItemRow.BMenuItemRowValue(strTotalTitle, CruxDefnType.DURATION_TOTAL, strTotal);
            add(new BMenuItemRow(durationPausedItem, durationTotalItem));
        }

        /**
         * Adds a name/value pair for one peak-average type, reading it through the type's standard
         * definition; a missing value adds nothing.
         */
        private void addPair(@NonNull CruxDefnType cruxDefnType,
                             boolean isUserMetric_SpeedDistance,
                             boolean isUserMetric_Elevation,
                             boolean isUserMetric_Temperature) {
            final CruxDefn stdDefn = cruxDefnType.getStdDefn();
            final Double value = mWorkout.getValue(stdDefn.getCruxDataType(), stdDefn.getCruxAvgType());
            if (value == null) return;
            final String cruxDefnName = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(cruxDefnType, isUserMetric_SpeedDistance, isUserMetric_Elevation, isUserMetric_Temperature));
            final String cruxDefnValue = fmt().getFreshValueString(stdDefn, value);
            add(new BMenuItemPair(cruxDefnName, cruxDefnValue));
        }

        @NonNull
        private String format(@NonNull CruxDefnType cruxDefnType, double defaultValue) {
            final CruxDefn stdDefn = cruxDefnType.getStdDefn();
            final CruxDataType cruxDataType = stdDefn.getCruxDataType();
            final Double value = mWorkout.getValue(cruxDataType, stdDefn.getCruxAvgType());
            return fmt().getFreshValueString(stdDefn, value != null ? value : defaultValue);
        }

        @Nullable
        private String format(@NonNull CruxDefnType cruxDefnType) {
            final CruxDefn stdDefn = cruxDefnType.getStdDefn();
            final CruxDataType cruxDataType = stdDefn.getCruxDataType();
            final Double value = mWorkout.getValue(cruxDataType, stdDefn.getCruxAvgType());
            return value != null ? fmt().getFreshValueString(stdDefn, value) : null;
        }
    }

    @Override
    protected boolean showStatusBar() {
        // This page is shown without the status bar.
        return false;
    }

    @Override
    protected boolean isMenuSelectable() {
        // Turns off selection for the menu as a whole; the first row in recreateItems is the only
        // item that overrides this.
        return false;
    }

}
