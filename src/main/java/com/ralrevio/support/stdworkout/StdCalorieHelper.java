/*
 * Turns a stream of heart rate samples into calorie amounts. Each sample is converted to a calorie
 * rate using the body data fixed at construction, and each pair of consecutive samples yields the
 * calories burned between them, which is passed to the subclass through onCalorieData.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.CalorieHelper;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;

/**
 * Helper class used to process heart rate data and steer calorie calculations.
 * <p>
 * It uses {@link CalorieHelper} for the heart rate calorie calculations.
 */
public abstract class StdCalorieHelper {

    @NonNull
    private final static Logger L = new Logger("StdCalorieHelper");

    private final double mWeightKg;

    private final double mHeightCm;

    private final double mAgeYears;

    private final double mHrMaxBpm;

    private final boolean mIsMale;

    private final int mLifestyle;

    // Event statistics
    @Nullable
    private Rate mLastCalRate;

    /**
     * Time of the previous sample; -1 means no sample has been seen yet.
     */
    private long mLastTimeMs = -1;

    public StdCalorieHelper(boolean isMale, @NonNull Weight weight, double ageYears, int hrMaxBpm, @NonNull Distance height, int lifestyle) {
        mIsMale = isMale;
        mWeightKg = weight.asKg();
        mAgeYears = ageYears;
        mHrMaxBpm = hrMaxBpm;
        mHeightCm = height.asCm();
        mLifestyle = lifestyle;
    }

    public void addHeartrate(int sensorId, long timeMs, double heartrateBpm) {
        double calPerMinFromHeartrateBpm = CalorieHelper.calcFoodCalPerMinFromHeartrateBpm(heartrateBpm, mHrMaxBpm, mIsMale, mWeightKg, mHeightCm, mAgeYears, mLifestyle);

        Rate calRate = Rate.fromEventsPerMinute(calPerMinFromHeartrateBpm);

        // The first sample only sets the baseline, since there is nothing to integrate until a
        // second one arrives.
        if (mLastCalRate != null && mLastTimeMs != -1) {
            long deltaMs = timeMs - mLastTimeMs;

            // Gaps that are zero, negative, or 30 s or longer are logged and skipped, but the
            // baseline below still moves to this sample so the next interval starts here.
            if (deltaMs > 0 && deltaMs < 30000) {
                // The amount is computed from both the previous and the current rate over the gap;
                // for example, two samples 1000 ms apart give a deltaMs of 1000.
                double deltaCal = calRate.getEventsOverPeriod(mLastCalRate, deltaMs);
                onCalorieData(sensorId, timeMs, calRate.asEventsPerSecond(), deltaMs, deltaCal);
            } else {
                L.e("addHeartrate invalid deltaMs", deltaMs);
            }

        }

        // This state is shared by all sensor ids, so samples from different sensors are paired
        // with each other.
        mLastCalRate = calRate;
        mLastTimeMs = timeMs;
    }

    protected abstract void onCalorieData(int sensorId, long timeMs, double calPerSecFromHr, long deltaMs, double deltaCal);

}
