/*
 * Builds the list shown for plans under a chosen sort mode, and maps each mode to an int code, a
 * display string and the next mode in a cycle. getSortedPlansWithTitles fetches plans from
 * StdPlanManager and sorts them with a mode-specific comparator. It then flattens them into one
 * Array where each plan follows a (title, icon) header pair. Each header pair is added only when
 * the list does not already contain an equal one, so every header appears at most once.
 */
package com.ralrevio.boltcommon.plans;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.ralrevio.boltcommon.R;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.plan.StdPlanResources;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Each constant carries a distinct int code from 0 to 3, so fromCode matches at most one constant.
 */
public enum BPlanSortMode {
    SCHEDULE(0),
    AZ(1),
    CREATED(2),
    DURATION(3);

    @NonNull
    public static final BPlanSortMode[] VALUES = values();

    private final int code;

    BPlanSortMode(int code) {
        this.code = code;
    }

    // ====================================================================================================
    // Lookup
    // ====================================================================================================

    /**
     * @return valueIfMissing if code is unknown
     */
    @NonNull
    public static BPlanSortMode fromCode(int code, @NonNull BPlanSortMode valueIfMissing) {
        // Delegates to the nullable lookup and substitutes the caller's default, so an unknown
        // code such as 7 returns valueIfMissing.
        BPlanSortMode valueOf = fromCode(code);
        return valueOf == null ? valueIfMissing : valueOf;
    }

    /**
     * @return BPlanSortMode if code exists, else null.
     */
    @Nullable
    public static BPlanSortMode fromCode(int code) {
        // Linear scan over all constants; the first constant whose code matches wins.
        for (BPlanSortMode mode : VALUES) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }

    // ====================================================================================================
    // Getters
    // ====================================================================================================

    public int getCode() {
        return code;
    }

    /**
     * @return display string resource id
     */
    @StringRes
    public int getNameId() {
        // The switch covers every constant; the lines after it are needed for Java to compile and
        // run only for a constant with no case here.
        switch (this) {
            case SCHEDULE:
                return R.string.SCHEDULE;
            case AZ:
                return R.string.AZ;
            case CREATED:
                return R.string.CREATED;
            case DURATION:
                return R.string.DURATION;
        }
        Logger.assert_(this);
        return R.string.DURATION;
    }

    /**
     * @return next sort mode, cycles through SCHEDULE/AZ/DURATION.
     */
    @NonNull
    public BPlanSortMode getNext() {
        // CREATED goes to DURATION, but no mode goes to CREATED, so repeated calls from CREATED
        // run CREATED, DURATION, SCHEDULE, AZ, DURATION, and so on.
        switch (this) {
            case SCHEDULE:
                return AZ;
            case AZ:
                return DURATION;
            case CREATED:
                return DURATION;
            case DURATION:
                return SCHEDULE;
        }
        Logger.assert_(this);
        return SCHEDULE;
    }

    // ====================================================================================================
    // Sort lists
    // ====================================================================================================

    /**
     * @return CruxPlans sorted by this mode, preceded by section header (title, icon) pairs.
     */
    @NonNull
    public Array<Object> getSortedPlansWithTitles(@NonNull final Context context) {
        // Mixed list holding PairNonNull<String, Integer> header entries and CruxPlan entries.
        // Callers must check each element's type. The list stays empty for the default branch.
        final Array<Object> plansList = new Array<>();
        switch (this) {
            case SCHEDULE:
                // The window starts one calendar day before TimeInstant.prevMidnight().
                Calendar calendar = TimeInstant.prevMidnight().asCalandar();
                calendar.add(Calendar.DATE, -1);
                long startMs = calendar.getTimeInMillis();
                Array<CruxPlan> plans = StdPlanManager.get().getPlans(startMs, -1L);
                // Plans with no scheduled start sort last as Long.MAX_VALUE. The three-way ternary
                // is used instead of subtracting the two longs, which could overflow with
                // MAX_VALUE.
                plans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan plan1, @NonNull CruxPlan plan2) {
                        TimeInstant start1 = plan1.getScheduledStartTime();
                        TimeInstant start2 = plan2.getScheduledStartTime();
                        long start1Ms = start1 != null ? start1.asMs() : Long.MAX_VALUE;
                        long start2Ms = start2 != null ? start2.asMs() : Long.MAX_VALUE;
                        return start1Ms < start2Ms ? -1 : start1Ms == start2Ms ? 0 : 1;
                    }
                });
                // Every plan gets a header from its scheduled-start title string with the calendar
                // icon. A plan whose title already has a header is appended without a new one,
                // even if that header came earlier in the list.
                for (CruxPlan plan : plans) {
                    int scheduledStartTitleStrId = StdPlanResources.getScheduledStartTitleStrId(plan.getScheduledStartTime());
                    String title = context.getString(scheduledStartTitleStrId);
                    PairNonNull<String, Integer> pair = new PairNonNull<>(title, R.drawable.ic_pw_calendar);
                    if (!plansList.contains(pair)) {
                        plansList.add(pair);
                    }
                    plansList.add(plan);
                }
                break;
            case AZ:
                // Plans are ordered by lower-cased name, so "apple" and "Banana" sort a before B
                // regardless of case.
                Array<CruxPlan> unsortedPlans = StdPlanManager.get().getPlans();
                unsortedPlans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan p1, @NonNull CruxPlan p2) {
                        String name1 = p1.getNameNonNull();
                        String name2 = p2.getNameNonNull();
                        return name1.toLowerCase().compareTo(name2.toLowerCase());
                    }
                });
                // The first pass collects only built-in test plans under one TESTS header, keeping
                // their sorted order.
                for (CruxPlan plan : unsortedPlans) {
                    if (plan.getCruxPlanProviderType() == CruxPlanProviderType.BUILT_IN_TESTS) {
                        String title = context.getString(R.string.TESTS);
                        PairNonNull<String, Integer> pair = new PairNonNull<>(title, R.drawable.ic_pw_tests);
                        if (!plansList.contains(pair)) {
                            plansList.add(pair);
                        }
                        plansList.add(plan);
                    }
                }
                // The second pass adds unscheduled non-test plans under ALL_PLANS. Plans with a
                // scheduled start that are not tests do not appear in this mode. For example, test
                // A and unscheduled b and C give [TESTS, A, ALL_PLANS, b, C].
                for (CruxPlan plan : unsortedPlans) {
                    if (plan.getScheduledStartTime() == null && plan.getCruxPlanProviderType() != CruxPlanProviderType.BUILT_IN_TESTS) {
                        String title = context.getString(R.string.ALL_PLANS);
                        PairNonNull<String, Integer> pair = new PairNonNull<>(title, R.drawable.ic_pw_allworkouts);
                        if (!plansList.contains(pair)) {
                            plansList.add(pair);
                        }
                        plansList.add(plan);
                    }
                }
                break;
            case CREATED:
                Array<CruxPlan> unscheduledPlans = StdPlanManager.get().getPlans();
                // This mode orders by scheduled start time, using the same comparator as SCHEDULE.
                // Because the second pass keeps only plans with no start, all plans in the
                // ALL_PLANS group compare equal here.
                unscheduledPlans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan plan1, @NonNull CruxPlan plan2) {
                        TimeInstant start1 = plan1.getScheduledStartTime();
                        TimeInstant start2 = plan2.getScheduledStartTime();
                        long start1Ms = start1 != null ? start1.asMs() : Long.MAX_VALUE;
                        long start2Ms = start2 != null ? start2.asMs() : Long.MAX_VALUE;
                        return start1Ms < start2Ms ? -1 : start1Ms == start2Ms ? 0 : 1;
                    }
                });
                // Same two-pass grouping as AZ: tests first, then unscheduled non-test plans, each
                // group in the comparator's order.
                for (CruxPlan plan : unscheduledPlans) {
                    if (plan.getCruxPlanProviderType() == CruxPlanProviderType.BUILT_IN_TESTS) {
                        String title = context.getString(R.string.TESTS);
                        PairNonNull<String, Integer> pair = new PairNonNull<>(title, R.drawable.ic_pw_tests);
                        if (!plansList.contains(pair)) {
                            plansList.add(pair);
                        }
                        plansList.add(plan);
                    }
                }
                for (CruxPlan plan : unscheduledPlans) {
                    if (plan.getScheduledStartTime() == null && plan.getCruxPlanProviderType() != CruxPlanProviderType.BUILT_IN_TESTS) {
                        String title = context.getString(R.string.ALL_PLANS);
                        PairNonNull<String, Integer> pair = new PairNonNull<>(title, R.drawable.ic_pw_allworkouts);
                        if (!plansList.contains(pair)) {
                            plansList.add(pair);
                        }
                        plansList.add(plan);
                    }
                }
                break;
            case DURATION:
                Array<CruxPlan> allPlans = StdPlanManager.get().getPlans();
                // Ascending by getDurationMs(true), so the shortest plan comes first within each
                // group. The three-way compare avoids subtraction overflow.
                allPlans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan p1, @NonNull CruxPlan p2) {

                        long t1 = p1.getDurationMs(true);
                        long t2 = p2.getDurationMs(true);
                        return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
                    }
                });
                // Grouping matches AZ and CREATED; only the ordering inside each group differs.
                for (CruxPlan plan : allPlans) {
                    if (plan.getCruxPlanProviderType() == CruxPlanProviderType.BUILT_IN_TESTS) {
                        String title = context.getString(R.string.TESTS);
                        PairNonNull<String, Integer> pair = new PairNonNull<>(title, R.drawable.ic_pw_tests);
                        if (!plansList.contains(pair)) {
                            plansList.add(pair);
                        }
                        plansList.add(plan);

                    }
                }
                for (CruxPlan plan : allPlans) {
                    if (plan.getScheduledStartTime() == null && plan.getCruxPlanProviderType() != CruxPlanProviderType.BUILT_IN_TESTS) {
                        String title = context.getString(R.string.ALL_PLANS);
                        PairNonNull<String, Integer> pair = new PairNonNull<>(title, R.drawable.ic_pw_allworkouts);
                        if (!plansList.contains(pair)) {
                            plansList.add(pair);
                        }
                        plansList.add(plan);
                    }
                }
                break;
            default:
                break;
        }
        return plansList;
    }
}
