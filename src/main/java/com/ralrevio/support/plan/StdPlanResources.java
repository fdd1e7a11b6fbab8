/*
 * Maps plan schedule times and plan provider types to display text, either as a string resource id
 * or as a formatted string. The Context overloads resolve that result through
 * ToString.fromStrOrId, so callers get a single string either way.
 */
package com.ralrevio.support.plan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.R;

import java.util.Locale;

public class StdPlanResources {

    /**
     * @return user string (non translatable) or R.string id
     */
    @NonNull
    public static Object getScheduledStartTimeStr(@NonNull TimeInstant scheduledStartTime) {
        final long age = scheduledStartTime.getAgeInMidnights(); // 0 == today

        // Age is positive for past days. Age -3 gives a weekday abbreviation and age -10 gives
        // NEXT_WEEK. Age 2 or more, or -14 or less, falls through to the date.
        if (age == 0)      return R.string.TODAY;
        if (age == 1)      return R.string.YESTERDAY;
        if (age == -1)     return R.string.TOMORROW;
        if (age <= -2 && age >= -6) return scheduledStartTime.format("EEE"); // within the next week
        if (age <= -7 && age >= -13)  return R.string.NEXT_WEEK;

        // Show the date, eg "11 SEPT"
        return scheduledStartTime.format("d LLL").toUpperCase(Locale.getDefault());
    }

    /**
     * @return the user friendly string for the scheduledStartTime
     */
    @NonNull
    public static String getScheduledStartTimeStr(@NonNull Context context,
                                                 @NonNull TimeInstant scheduledStartTime) {
        return ToString.fromStrOrId(context, getScheduledStartTimeStr(scheduledStartTime));
    }

    /**
     * @return the resource for a section title for a plans that was scheduled for scheduledStartTime
     */
    @StringRes
    public static int getScheduledStartTitleStrId(@Nullable TimeInstant scheduledStartTime) {
        // Any past day maps to YESTERDAY, not only yesterday itself: age 4 also returns it. Ages
        // -1 to -6, tomorrow included, give THIS_WEEK, and -7 or later gives LATER.
        if (scheduledStartTime == null) {
            return R.string.NOT_SCHEDULED;
        }

        final long age = scheduledStartTime.getAgeInMidnights();
        if (age > 0)
            return R.string.YESTERDAY;
        if (age == 0)
            return R.string.TODAY;
        if (age <= -1 && age >= -6)
            return R.string.THIS_WEEK;
        return R.string.LATER;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // CruxPlanProviderType
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @StringRes
    public static int toString(@NonNull CruxPlanProviderType providerType) {
        // BUILT_IN_TESTS shares WAHOO's label. A constant with no case here reaches the assertion
        // and then falls back to SD_CARD.
        switch (providerType) {
            case BUILT_IN_TESTS:
            case WAHOO:
                return R.string.WAHOO;
            case SD_FOLDER:
                return R.string.SD_CARD;
            case SKY:
                return R.string.TEAM_SKY;
            case TRAINING_PEAKS:
                return R.string.share_site_trainingpeaks;
            case TODAYS_PLAN:
                return R.string.share_site_todaysplan;
        }

        Logger.assert_(providerType);
        return R.string.SD_CARD;
    }

    @NonNull
    public static String toString(@NonNull Context context,
                                  @NonNull CruxPlanProviderType providerType) {
        return ToString.fromStrOrId(context, toString(providerType));
    }
}
