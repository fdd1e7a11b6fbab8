/*
 * Declares the capability for getting recorded activities from a device. It first downloads a set
 * of activity summaries, then the full sample data for chosen summaries. It also has commands to
 * erase activities, cancel a download, stop the current activity and request the current summary.
 * The download calls return an ActivityDownloadResult, and Listener declares callbacks for
 * progress, downloaded data, failures and the outcome of each command. The nested code enums map
 * numeric codes to constants and can fall back to a default that the caller supplies.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.util.PairNonNull;

import java.util.Collection;
import java.util.List;

public interface ActivityDownload extends Capability {
    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    boolean isDownloading();

    boolean isDownloadingSummaries();
    
    boolean isDownloadingActivities();

    int getDownloadSummariesProgress();

    /**
     * May be null, unlike the plain int returned for summary progress.
     */
    @Nullable
    PairNonNull<Integer, Integer> getDownloadActivitiesProgress();

    @NonNull
    ActivityDownloadResult downloadSummaries();

    /**
     * Works on a caller-chosen collection of summaries, such as those delivered earlier through
     * onDownloadSummaries.
     */
    @NonNull
    ActivityDownloadResult downloadActivities(@NonNull Collection<ActivitySummary> summaries);
    
    ActivityDownloadResult downloadActivity(@NonNull ActivitySummary summary);

    ////////////////////////////////////////////////////////////////////////
    // ERASE ACTIVITIES
    ////////////////////////////////////////////////////////////////////////

    boolean sendEraseActivities();

    ////////////////////////////////////////////////////////////////////////
    // CANCEL DOWNLOAD
    ////////////////////////////////////////////////////////////////////////

    boolean cancelDownload();

    ////////////////////////////////////////////////////////////////////////
    // STOP ACTIVITY
    ////////////////////////////////////////////////////////////////////////

    boolean sendStopCurrentActivity();

    ////////////////////////////////////////////////////////////////////////
    // GET CURRENT SUMMARY
    ////////////////////////////////////////////////////////////////////////

    boolean sendGetCurrentSummary();

    /**
     * May return null, so callers must check before use.
     */
    @Nullable
    ActivitySummary getCurrentSummary();

    /**
     * Constants are not listed in code order. NATURAL is 1, FORCED 2, MODIFIED 3 and SHUTDOWN 4,
     * with UNKNOWN at 0.
     */
    enum ActivityCloseReason {
        FORCED(0x02),
        MODIFIED(0x03),
        NATURAL(0x01),
        SHUTDOWN(0x04),
        UNKNOWN(0);

        @NonNull
        public static final ActivityCloseReason[] VALUES = ActivityCloseReason.values();

        private final int code;

        ActivityCloseReason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public static ActivityCloseReason fromCode(int code, @NonNull ActivityCloseReason def) {
            ActivityCloseReason acr = fromCode(code);
            return acr != null ? acr : def;
        }

        @Nullable
        public static ActivityCloseReason fromCode(int code) {
            // Linear scan over the five values that returns null when no code matches.
            for (ActivityCloseReason acr : VALUES) {
                if (acr.code == code)
                    return acr;
            }
            return null;
        }
    }

    /**
     * SAVED is code 0 and DISCARDED_LENGTH is code 1. Any other code gives null, or the default in
     * the two-argument lookup.
     */
    enum ActivitySaveState {
        DISCARDED_LENGTH(0x01),
        SAVED(0x00);

        @NonNull
        public static final ActivitySaveState[] VALUES = ActivitySaveState.values();

        private final int code;

        ActivitySaveState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public static ActivitySaveState fromCode(int code,
                                                 @NonNull ActivitySaveState def) {
            // Returns def only when the code matches neither constant.
            ActivitySaveState acr = fromCode(code);
            return acr != null ? acr : def;
        }

        @Nullable
        public static ActivitySaveState fromCode(int code) {
            for (ActivitySaveState acr : VALUES) {
                if (acr.code == code)
                    return acr;
            }
            return null;
        }
    }

    /**
     * Only SUCCESS counts as success, so BUSY and both IN_PROGRESS values return false from
     * success(), just like the error values.
     */
    enum ActivityDownloadResult {
        ACTIVITY_DOWNLOAD_IN_PROGRESS,
        BUSY,
        CONNECTION_ERROR,
        DECODING_ERROR,
        DEVICE_ERROR,
        OUT_OF_SEQUENCE_ERROR,
        SUCCESS,
        SUMMARY_DOWNLOAD_IN_PROGRESS,
        TIMEOUT,
        UNEXPECTED_ACTIVITY,
        UNRECOGNIZED_FORMAT,
        USER_CANCELLED,
        ERROR;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    interface ActivitySummary {
        @NonNull
        TimeInstant getStartTime();

        @NonNull
        TimePeriod getDuration();
        
        @Nullable
        Rate getAvgHeartrate();

        @NonNull
        ActivityType getActivityType();
        
        int getMotionCount();
    }
    
    /**
     * Each sample is an int heart rate in bpm, an int cadence in rpm and a double-tap flag,
     * stamped with a time in milliseconds.
     */
    interface ActivitySample {
        long getTimeMs();
        int getHeartrateBpm();
        int getCadenceRpm();
        boolean hasDoubleTap();

    }
    
    /**
     * Pairs one summary with its list of samples.
     */
    interface Activity {
        @NonNull
        ActivitySummary getActivitySummary();
        
        @NonNull
        List<ActivitySample> getActivitySamples();
    }

    interface Listener {
        // @formatter:off

        void onActivityStarted(@NonNull ActivitySummary activitySummary);
        
        /**
         * Passes only the start time of the ended activity, together with its close reason and
         * save state, and not its full summary.
         */
        void onActivityEnded(@NonNull TimeInstant startTime, @NonNull ActivityCloseReason reason, @NonNull ActivitySaveState saveState);

        void onDownloadSummariesProgress(int progress);

        void onDownloadSummaries(@NonNull Collection<ActivitySummary> activitySummaries);

        void onDownloadSummariesFailed(ActivityDownloadResult reason);

        void onDownloadActivityProgress(ActivitySummary activitySummary, int progress, int total);

        void onDownloadActivity(@NonNull ActivitySummary activitySummary, @NonNull Activity activity);

        void onDownloadActivityFailed(@NonNull ActivitySummary activitySummary, @NonNull ActivityDownloadResult reason);

        void onCancelDownload(boolean success);

        /**
         * The summary is nullable and comes with a separate success flag.
         */
        void onGetCurrentSummary(boolean success, @Nullable ActivitySummary activitySummary);

        void onStopCurrentActivity(boolean success, @Nullable ActivitySummary activitySummary);

        void onEraseActivities(boolean success);
        
        // @formatter:on
    }
}
