/*
 * Builds a firmware-upgrade status snapshot for a sensor from a version processor and an optional
 * upgrade processor. getStatus checks the version processor first, then the install progress, then
 * the download progress. It packs the chosen state, the step percent, an overall percent and the
 * two version strings into an immutable StdSensorFwuStatus. Overall progress puts the download on
 * 0–30 and the install on 30–100.
 */
package com.ralrevio.support.stdsensors;

import android.support.annotation.NonNull;

import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.stdprocessors.StdFirmwareUpgradeProcessor;
import com.ralrevio.support.stdprocessors.StdFirmwareVersionProcessor;

import javax.annotation.Nullable;

public class StdSensorFwuUtils {

    @NonNull
    private static final String TAG = "StdSensorFwuUtils";

    @NonNull
    public static StdSensorFwuStatus getStatus(@Nullable StdFirmwareVersionProcessor fwvp, @Nullable StdFirmwareUpgradeProcessor fwup) {
        // With no version processor nothing is known, so both versions are null as well as both
        // percents being -1.
        if (fwvp == null) {
            return new StdSensorFwuStatus(CruxBoltUpgradeState.UNKNOWN, -1, -1, null, null);
        }
        final boolean firmwareUpgradeRequired = fwvp.isFirmwareUpgradeRequired();
        final String fwuVersionCurrent = fwvp.getCurrentVersion();
        final String fwuVersionRecommended = fwvp.getRecommendedVersion();

        // Every state without an active transfer reports -1 for both percents.
        if (!firmwareUpgradeRequired) {
            return new StdSensorFwuStatus(CruxBoltUpgradeState.UP_TO_DATE, -1, -1, fwuVersionCurrent, fwuVersionRecommended);
        }

        // An upgrade is needed but there is no upgrade processor to track it, so it can only be
        // reported as available.
        if (fwup == null) {
            return new StdSensorFwuStatus(CruxBoltUpgradeState.AVAILABLE, -1, -1, fwuVersionCurrent, fwuVersionRecommended);
        }

        final int upgradeProgress = fwup.getUpgradeProgress();
        // Install progress below 0 or at 100 or more counts as not installing, so download
        // progress is checked next. Install is checked first, so it wins whenever both are in
        // range.
        if (upgradeProgress < 0 || upgradeProgress >= 100) {
            final int downloadProgress = fwup.getDownloadProgress();
            // The same 0–99 window applies to the download; outside it, the upgrade falls back to
            // merely available.
            if (downloadProgress < 0 || downloadProgress >= 100) {
                return new StdSensorFwuStatus(CruxBoltUpgradeState.AVAILABLE, -1, -1, fwuVersionCurrent, fwuVersionRecommended);
            } else {
                // Downloading
                final int totalProgress = (int) (30d * downloadProgress / 100); // 0 - 30
                // For example, a download at 50% gives (int)(30 × 50 / 100) = 15 overall.
                return new StdSensorFwuStatus(CruxBoltUpgradeState.DOWNLOADING, downloadProgress, totalProgress, fwuVersionCurrent, fwuVersionRecommended);
            }
        } else {
            // Upgrading
            final int totalProgress = (int) (30d + (70d * upgradeProgress / 100)); // 30 - 100
            // For example, an install at 50% gives 30 + 35 = 65 overall; an install at 99% gives
            // (int) 99.3 = 99.
            return new StdSensorFwuStatus(CruxBoltUpgradeState.INSTALLING, upgradeProgress, totalProgress, fwuVersionCurrent, fwuVersionRecommended);
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Classes
    // //////////////////////////////////////////////////////////////////////////

    public static class StdSensorFwuStatus {

        /**
         * Shared instance matching what getStatus returns when there is no version processor.
         */
        @NonNull
        public static final StdSensorFwuStatus UNKNOWN = new StdSensorFwuStatus(CruxBoltUpgradeState.UNKNOWN, -1, -1, null, null);

        private final int mUpgradeState;
        /**
         * Percent of the current step (download or install), while mTotalProgressPercent spans
         * both steps.
         */
        private final int mProgressPercent;
        private final int mTotalProgressPercent;

        @Nullable
        private final String mFwuVersionCurrent;
        @Nullable
        private final String mFwuVersionRecommended;

        public StdSensorFwuStatus(int upgradeState, int progressPercent, int totalProgressPercent, @Nullable String fwuVersionCurrent, @Nullable String fwuVersionRecommended) {
            mUpgradeState = upgradeState;
            mProgressPercent = progressPercent;
            mTotalProgressPercent = totalProgressPercent;
            mFwuVersionCurrent = fwuVersionCurrent;
            mFwuVersionRecommended = fwuVersionRecommended;
        }

        @Nullable
        public String getFwuVersionCurrent() {
            return mFwuVersionCurrent;
        }

        @Nullable
        public String getFwuVersionRecommended() {
            return mFwuVersionRecommended;
        }

        public int getProgressPercent() {
            return mProgressPercent;
        }

        public int getTotalProgressPercent() {
            return mTotalProgressPercent;
        }

        public int getUpgradeState() {
            return mUpgradeState;
        }

        public boolean isInProgress() {
            return CruxBoltUpgradeState.isInProgress(mUpgradeState);
        }

        @Override
        public String toString() {
            // Missing versions print as "null" through string concatenation.
            return "StdSensorFwuStatus [" +
                    CruxBoltUpgradeState.toString(mUpgradeState) + " " +
                    mProgressPercent + "% " +
                    mTotalProgressPercent + "% " +
                    mFwuVersionCurrent + " " +
                    mFwuVersionRecommended +
                    "]";
        }

    }



}
