/*
 * Builds running power metrics from a stream of samples: each call to add folds the sample's
 * fourth power into a running mean, then recomputes normalized power as that mean's fourth root
 * and intensity factor as normalized power over ftp. Training stress score is only updated when a
 * duration over 30 seconds is passed in. All three values stay -1 until computed, and that -1
 * sentinel is what hasData checks.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.Nullable;

/**
 * Calculates normalized power (NP), intensity factor (IF) and training stress score (TSS).
 */
public class StdNormalizedPowerHelper {

    private final int    mFtp;

    private double mNormalizedPower = -1;
    private double mIntensityFactor = -1;
    private double mTrainingStressScore = -1;

    private double mNormalizedPowerCalcSum = 0;
    private double mNormalizedPowerCalcCount = 0;

    public StdNormalizedPowerHelper(int ftp) {
        mFtp = ftp;
    }

    public void add(double powerSample, @Nullable Long sampleDurationMs) {
        double powerSampleToPow4 = Math.pow(powerSample, 4);
        mNormalizedPowerCalcSum += powerSampleToPow4;
        mNormalizedPowerCalcCount++;
        // Example: samples 100 and 200 give a sum of 1.7e9; the mean 8.5e8 raised to 0.25 is about
        // 170.7 watts, above their plain average of 150.
        mNormalizedPower = Math.pow(mNormalizedPowerCalcSum / mNormalizedPowerCalcCount, 0.25);
        mIntensityFactor = mNormalizedPower / mFtp;

        if (sampleDurationMs != null) {
            if (sampleDurationMs > 30 * 1000L) {
                // The first 30 seconds are excluded. Example: 90,000 ms at intensity factor 0.8
                // gives 60,000 × 0.64 / 36,000 ≈ 1.07.
                mTrainingStressScore = (sampleDurationMs - 30 * 1000L) * Math.pow(mIntensityFactor, 2.0) / 36000.0;
            }
        }
    }

    public double getFtp() {
        return mFtp;
    }

    public double getIntensityFactor() {
        return mIntensityFactor;
    }

    public double getNormalizedPower() {
        return mNormalizedPower;
    }

    public double getTrainingStressScore() {
        return mTrainingStressScore;
    }

    boolean hasData() {
        return mNormalizedPower != -1 && mIntensityFactor != -1 && mTrainingStressScore != -1;
    }
}
