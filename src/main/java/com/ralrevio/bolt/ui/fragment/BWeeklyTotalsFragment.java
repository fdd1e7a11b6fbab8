/*
 * Shows a read-only menu of totals for the workouts recorded since the start of the current week:
 * active duration, distance, ascent and descent. onCreate computes the week's start from the
 * user's first day of week and queries the workouts from then until now, once. The Adapter's
 * recreateItems then sums those workouts and builds a title, a duration and distance row, an
 * elevation header, and an ascent and descent row. Because the query runs only in onCreate, the
 * totals reflect the workouts stored when the fragment was created.
 */
package com.ralrevio.bolt.ui.fragment;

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
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.utility.CruxDefnTypeUtils;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdPeriodDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment to display weekly totals.
 */
public class BWeeklyTotalsFragment extends BMenuFragment {

    private static final Logger LOG = new Logger("BWeeklyTotalsFragment");

    /**
     * Only the left footer slot is used, as Back.
     */
    @NonNull
    private BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
            BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE);

    @NonNull
    private List<StdPeriodDao> mWorkouts = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LOG.i("onCreate");
        super.onCreate(savedInstanceState);

        TimeInstant now = TimeInstant.now();
        int firstDayOfWeek = StdCfgManager.get().getUserFirstDayOfWeek();

        // Uses the default time zone. Time of day is reset to midnight so the range starts at the
        // beginning of the first day.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Set after setFirstDayOfWeek, because Calendar uses that value to decide which week the
        // day belongs to. With Monday first, a Sunday now resolves to the Monday six days earlier;
        // with Sunday first, it resolves to today.
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        TimeInstant from = TimeInstant.fromCalendar(calendar);

        mWorkouts = StdPeriodDao.queryWorkoutsBetween(from.asMs(), now.asMs(), false);

        LOG.i("onCreate queryWorkoutsBetween", from, "and", now, "returned", mWorkouts.size(), "workouts");
        LOG.i("onCreate firstDayOfWeek=" + firstDayOfWeek);
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOG;
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.WEEKLY_TOTALS, 0);
    }

    public static Fragment create() {
        return new BWeeklyTotalsFragment();
    }

    @Override
    @NonNull
    public BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    protected boolean showStatusBar() {
        return false;
    }

    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }

    @Override
    protected boolean isMenuSelectable() {
        return false;
    }

    private class Adapter extends BMenuAdapter {

        public Adapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            final BCfgManager cfgManager = BCfgManager.get();
            final boolean metricSpeedAndDst = cfgManager.isUserMetric_SpeedDistance();
            final boolean metricElevation = cfgManager.isUserMetric_Elevation();
            final boolean metricTemp = cfgManager.isUserMetric_Temperature();

            // Clears the old items so that repeated calls rebuild the list instead of appending
            // duplicates.
            clear();

            String durationTitle = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DURATION_ACTIVE, metricSpeedAndDst, metricElevation, metricTemp));
            String distanceTitle = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DISTANCE, metricSpeedAndDst, metricElevation, metricTemp));
            String ascentTitle = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.ASCENT, metricSpeedAndDst, metricElevation, metricTemp));
            String descentTitle = getStringNonNull(CruxDefnTypeUtils.getWorkoutDetailsNameId(CruxDefnType.DESCENT, metricSpeedAndDst, metricElevation, metricTemp));

            long totalActiveDurationMs = 0;
            double totalDistanceMeters = 0;
            double totalAscentMeters = 0;
            double totalDescentMeters = 0;

            // An empty list leaves every total at zero. A workout with no stored distance, ascent
            // or descent adds 0.0 through the default.
            for (StdPeriodDao stdPeriodDao : mWorkouts) {
                totalActiveDurationMs += stdPeriodDao.getActiveDurationMs();
                totalDistanceMeters += stdPeriodDao.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
                totalAscentMeters += stdPeriodDao.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0.0);
                totalDescentMeters += stdPeriodDao.getValue(CruxDataType.DESCENT, CruxAvgType.ACCUM, 0.0);
            }

            String activeDuration = StdFormatter.get().fmtDuration(totalActiveDurationMs);

            final String WEEKLY = getStringNonNull(R.string.WEEKLY);
            final String TOTAL = getStringNonNull(R.string.TOTAL1);

            add(new BMenuItemTitle(WEEKLY, TOTAL));

            // The duration title is adjusted using the total, so it is computed after summing.
            durationTitle = BStdFormatter.fixDurationTitle(getActivityNonNull(), durationTitle, totalActiveDurationMs);
            BMenuItemRow.BMenuItemRowValue duration = new BMenuItemRow.BMenuItemRowValue(durationTitle, CruxDefnType.DURATION_ACTIVE, activeDuration);
            BMenuItemRow.BMenuItemRowValue distance = new BMenuItemRow.BMenuItemRowValue(distanceTitle, CruxDefnType.DISTANCE, format(CruxDefnType.DISTANCE, totalDistanceMeters));

            add(new BMenuItemRow(new BMenuItemRow.BMenuItemRowValue[]{duration, distance}) {
                @Override
                protected boolean isSelectable() {
                    return true;
                }
            });

            String ascent = format(CruxDefnType.ASCENT, totalAscentMeters);
            String descent = format(CruxDefnType.DESCENT, totalDescentMeters);

            add(new BMenuItemHeader(getStringNonNull(R.string.workout_details_title_elevation), true));

            BMenuItemRow.BMenuItemRowValue ascentRowValue = new BMenuItemRow.BMenuItemRowValue(ascentTitle, CruxDefnType.ASCENT, ascent);
            BMenuItemRow.BMenuItemRowValue descentRowValue = new BMenuItemRow.BMenuItemRowValue(descentTitle, CruxDefnType.DESCENT, descent);
            add(new BMenuItemRow(new BMenuItemRow.BMenuItemRowValue[]{ascentRowValue, descentRowValue}));
        }

        @NonNull
        private String format(@NonNull CruxDefnType crdt, double value) {
            final StdFormatter formatter = StdFormatter.get();
            final CruxDefn defn = crdt.getStdDefn();
            return formatter.getFreshValueString(defn, value);
        }

    }
}
