/*
 * Capability interface plus two calibration containers that fix their activity type. Each send
 * method returns a boolean and has a matching Listener callback that carries a success flag. The
 * containers hold the device bytes without copying them. Only their fromData factories check the 1
 * to 15 byte limit.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * The activity type a TICKR X records, and the calibration it keeps per activity type.
 */
public interface ActivityControl extends Capability {

    /**
     * Calibration of one activity type, as the device stores it: one or more parts of 1 to 15
     * bytes each.
     */
    public interface CalibrationData {

        @NonNull
        ActivityType getActivityType();

        @NonNull
        byte[] getData(int part);
    }

    /**
     * Running calibration, a single part.
     */
    public class CalibrationDataRun implements CalibrationData {

        @NonNull
        private final byte[] data;

        /**
         * The constructor checks nothing, so use fromData to enforce the length rule.
         */
        public CalibrationDataRun(@NonNull byte[] data) {
            this.data = data;
        }

        /** Null when the data is missing or is not 1 to 15 bytes long. */
        @Nullable
        public static CalibrationDataRun fromData(@Nullable byte[] data) {
            // For example, an empty array or one of 16 bytes gives null, while 2 bytes give an
            // instance.
            if (data == null || data.length < 1 || data.length > 15) return null;
            return new CalibrationDataRun(data);
        }

        @NonNull
        @Override
        public ActivityType getActivityType() {
            return ActivityType.RUNNING;
        }

        @NonNull
        @Override
        public byte[] getData(int part) {
            // The part index is ignored, and the stored array itself is returned, so changes to it
            // show through.
            return data;
        }

        @Override
        public String toString() {
            return "CalibrationDataRun [" + Arrays.toString(data) + "]";
        }
    }

    /**
     * Counting calibration, in two parts.
     */
    public class CalibrationDataXCount implements CalibrationData {

        @NonNull
        private final byte[] part0;

        @NonNull
        private final byte[] part1;

        public CalibrationDataXCount(@NonNull byte[] part0, @NonNull byte[] part1) {
            this.part0 = part0;
            this.part1 = part1;
        }

        /** Null when either part is missing or is not 1 to 15 bytes long. */
        @Nullable
        public static CalibrationDataXCount fromData(@Nullable byte[] part0, @Nullable byte[] part1) {
            // Both parts are checked, and one bad part rejects the pair.
            if (part0 == null || part0.length < 1 || part0.length > 15) return null;
            if (part1 == null || part1.length < 1 || part1.length > 15) return null;
            return new CalibrationDataXCount(part0, part1);
        }

        @NonNull
        @Override
        public ActivityType getActivityType() {
            return ActivityType.X_COUNTING;
        }

        @NonNull
        @Override
        public byte[] getData(int part) {
            // Any part other than 0 returns part1, so part 2 also gives part1.
            return part == 0 ? part0 : part1;
        }

        @Override
        public String toString() {
            return "CalibrationDataXCount [" + Arrays.toString(part0) + ", " + Arrays.toString(part1) + "]";
        }
    }

    public interface Listener {

        void onGetActivityCalibration(boolean success, @NonNull ActivityType activityType, @Nullable CalibrationData calibrationData);

        void onResetActivityCalibration(boolean success, @NonNull ActivityType activityType);

        void onGetActivityType(boolean success, @Nullable ActivityType activityType);

        void onSetActivityCalibration(boolean success, @NonNull ActivityType activityType);

        /**
         * Carries both the requested type and the type the device reports, as separate values.
         */
        void onSetActivityType(boolean success, @NonNull ActivityType requestedActivityType, @Nullable ActivityType currentActivityType);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** The activity type last read from or set on the device, null while unknown. */
    ActivityType getActivityType();

    boolean sendGetActivityCalibration(ActivityType activityType);

    boolean sendGetActivityType();

    boolean sendResetActivityCalibration(ActivityType activityType);

    /**
     * The activity type to set comes from the data itself.
     */
    boolean sendSetActivityCalibration(CalibrationData data);

    boolean sendSetActivityType(ActivityType requestedActivityType);
}
