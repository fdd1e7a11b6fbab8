/*
 * Records reference efforts as per-second points of time and distance, one reference per effort
 * type, and compares a live effort against them to give ahead/behind times and an estimated finish
 * time. Callers feed each reference through addTimeSec and addDistanceM, keyed by elapsed seconds.
 * They may then rescale distances with scaleDistances and call getAheadBehindTimeMs with growing
 * distances. The EnumMap of ReferenceEffort objects is the shared state; each ReferenceEffort
 * fills gaps by copying its last point and drops leading points as interpolation passes them.
 * While a config file is present, comparison rows go to a live CSV file, and each reference is
 * written to its own CSV file after scaling.
 */
package com.ralrevio.support.segments;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class StdSegmentProgressTracker {

    @NonNull
    private final String mLogTag;

    @NonNull
    private final Logger L;

    @Nullable
    private final CsvLogger mCsv;

    @NonNull
    private final Map<StdSegmentEffortType, ReferenceEffort> mReferenceEfforts = new EnumMap<>(StdSegmentEffortType.class);

    public StdSegmentProgressTracker(@NonNull String logTag) {
        mLogTag = logTag;
        L = new Logger("StdSegmentProgressTracker-" + mLogTag);

        // The switch is read once here, so creating the config file later does not start live CSV
        // output for this tracker; scaleDistances reads it again on each call.
        if (isLogToCsvEnabled()) {
            mCsv = createCsvLogger(mLogTag + ".LIVE", true);
        } else {
            mCsv = null;
        }
    }

    /**
     * Creates the reference for this type if it is missing, then stores the distance at the point
     * for elapsedSecs.
     */
    public synchronized void addDistanceM(@NonNull StdSegmentEffortType effortType, int elapsedSecs, double distanceM) {
        ReferenceEffort referenceEffort = getEffortTracker(effortType);
        referenceEffort.addDistanceM(elapsedSecs, distanceM);
    }

    /**
     * Applies the same distance sample to every reference that already exists; unlike addDistanceM
     * it never creates one, so with no references nothing happens.
     */
    public synchronized void addAllDistanceM(int elapsedSecs, double distanceM) {
        for (StdSegmentEffortType effortType : StdSegmentEffortType.VALUES) {
            ReferenceEffort referenceEffort = getExistingEffortTracker(effortType);
            if (referenceEffort != null) {
                referenceEffort.addDistanceM(elapsedSecs, distanceM);
            }
        }
    }

    /**
     * Creates the reference if needed and stores its time at elapsedSecs; the call with
     * elapsedSecs 0 sets the baseline that later times are measured from.
     */
    public synchronized void addTimeSec(@NonNull StdSegmentEffortType effortType, int elapsedSecs, int elapsedTimeSecs) {
        ReferenceEffort referenceEffort = getEffortTracker(effortType);
        referenceEffort.addTimeSec(elapsedSecs, elapsedTimeSecs);
    }

    public void close() {
        L.i("close");

        if (mCsv != null) {
            mCsv.close();
        }
    }

    /**
     * @param effToAheadBehindMs OUT Map to hold ahead/behind times for KOM/PR/LAST efforts
     * @return the est segment end time in ms or 0 if not known
     */
    public long getAheadBehindTimeMs(long relTimeMs, double relDistanceM, @NonNull Map<StdSegmentEffortType, Long> effToAheadBehindMs) {
        // The three blocks below do the same work for one reference each: find the reference time
        // at the current distance, take reference minus current as the ahead/behind time (positive
        // means the current effort got here sooner), and divide the reference's end time by the
        // ratio of the two. Example: KOM reached 500 m at 120 s, current effort at 100 s, KOM
        // finished at 600 s: ahead by 20000 ms, factor 1.2, estimated finish 600000 / 1.2 = 500000
        // ms.
        double komCompareFactor = 0;
        Long komAheadBehindMs = null;
        long komFinishEstMs = 0;
        {
            ReferenceEffort komEffort = getExistingEffortTracker(StdSegmentEffortType.KOM);
            if (komEffort != null) {
                long komRelTimeMs = komEffort.getReferenceEffortRelTimeMs(relDistanceM);
                // 0 means the reference time is not known at this distance; the ahead/behind value
                // then stays null and the estimate stays 0. A relTimeMs of 0 makes the factor
                // infinite, which also gives an estimate of 0.
                if (komRelTimeMs > 0) {
                    komAheadBehindMs = komRelTimeMs - relTimeMs;
                    komCompareFactor = 1.0 * komRelTimeMs / relTimeMs;
                    komFinishEstMs = (long) (komEffort.getRelTimeEndMs() / komCompareFactor);
                }
                // The key is written whenever the reference exists, with a null value if its time
                // is unknown; types without a reference are left untouched in the caller's map.
                effToAheadBehindMs.put(StdSegmentEffortType.KOM, komAheadBehindMs);
            }
        }

        double prCompareFactor = 0;
        Long prAheadBehindMs = null;
        long prFinishEstMs = 0;
        {
            ReferenceEffort prEffort = getExistingEffortTracker(StdSegmentEffortType.PR);
            if (prEffort != null) {
                long prRelTimeMs = prEffort.getReferenceEffortRelTimeMs(relDistanceM);
                if (prRelTimeMs > 0) {
                    prAheadBehindMs = prRelTimeMs - relTimeMs;
                    prCompareFactor = 1.0 * prRelTimeMs / relTimeMs;
                    prFinishEstMs = (long) (prEffort.getRelTimeEndMs() / prCompareFactor);
                }
                effToAheadBehindMs.put(StdSegmentEffortType.PR, prAheadBehindMs);
            }
        }

        double lastCompareFactor = 0;
        Long lastAheadBehindMs = null;
        long lastFinishEstMs = 0;
        {
            ReferenceEffort lastEffort = getExistingEffortTracker(StdSegmentEffortType.LAST);
            if (lastEffort != null) {
                long lastRelTimeMs = lastEffort.getReferenceEffortRelTimeMs(relDistanceM);
                if (lastRelTimeMs > 0) {
                    lastAheadBehindMs = lastRelTimeMs - relTimeMs;
                    lastCompareFactor = 1.0 * lastRelTimeMs / relTimeMs;
                    lastFinishEstMs = (long) (lastEffort.getRelTimeEndMs() / lastCompareFactor);
                }
                effToAheadBehindMs.put(StdSegmentEffortType.LAST, lastAheadBehindMs);
            }
        }

        // Takes the estimate from LAST first, then PR, then KOM, using the first one above 0; with
        // none known the result is 0.
        long finishEstMs = 0;
        if (lastFinishEstMs > 0) {
            finishEstMs = lastFinishEstMs;
        } else if (prFinishEstMs > 0) {
            finishEstMs = prFinishEstMs;
        } else if (komFinishEstMs > 0){
            finishEstMs = komFinishEstMs;
        }

        // Column names here must match those registered in createCsvLogger with comparing set;
        // each call writes one row, and missing ahead/behind values are written as placeholder
        // text.
        if (mCsv != null) {
            mCsv.setCell("relTimeSec", 1.0 * relTimeMs / 1000);
            mCsv.setCell("relDistanceM", relDistanceM);

            mCsv.setCell("aheadBehindTimeSec-KOM", komAheadBehindMs != null ? (1.0 * komAheadBehindMs / 1000) : "na");
            mCsv.setCell("aheadBehindTimeSec-PR", prAheadBehindMs != null ? (1.0 * prAheadBehindMs / 1000) : "");
            mCsv.setCell("aheadBehindTimeSec-LAST", lastAheadBehindMs != null ? (1.0 * lastAheadBehindMs / 1000) : "");

            mCsv.setCell("compareFactor-KOM", komCompareFactor);
            mCsv.setCell("compareFactor-PR", prCompareFactor);
            mCsv.setCell("compareFactor-LAST", lastCompareFactor);

            mCsv.setCell("estEndTimesSec", 1.0 * finishEstMs / 1000);
            mCsv.newLine();
        }

        return finishEstMs;
    }

    /**
     * Stretches every reference so that its final distance equals distanceM; if the CSV switch is
     * on at this moment, each scaled reference is then written to its own file.
     */
    public void scaleDistances(double distanceM) {
        L.i("scaleDistances", distanceM);

        boolean logToCsvEn = isLogToCsvEnabled();
        for (ReferenceEffort referenceEffort : mReferenceEfforts.values()) {
            referenceEffort.scaleDistances(distanceM);

            if (logToCsvEn) {
                referenceEffort.logToCsv();
            }
        }
    }

    //	ACCESS -----------------------------------------------------------------------------------------------------------

    @NonNull
    private ReferenceEffort getEffortTracker(@NonNull StdSegmentEffortType effortType) {
        // Lazily creates and registers the reference, so every later lookup of this type returns
        // the same object.
        ReferenceEffort referenceEffort = mReferenceEfforts.get(effortType);
        if (referenceEffort == null) {
            referenceEffort = new ReferenceEffort(effortType);
            mReferenceEfforts.put(effortType, referenceEffort);
        }
        return referenceEffort;
    }

    @Nullable
    private ReferenceEffort getExistingEffortTracker(@NonNull StdSegmentEffortType effortType) {
        // Returns null when no data has been added for this type, so the read-only paths never
        // create empty references.
        return mReferenceEfforts.get(effortType);
    }

    @SuppressLint("SdCardPath")
    @Nullable
    private static CsvLogger createCsvLogger(@NonNull String tag, boolean comparing) {
        // Stays null when the public tmp folder is unavailable, and then no logger is returned.
        // The name is a timestamp to the second, the tag and ".csv", so two loggers with the same
        // tag in the same second get the same name.
        File csvFile = null;
        {
            File folder = StdFileManager.get().getPublicTmpFolder("StdSegmentProgressTracker");
            if (folder != null) {
                String filename = TimeInstant.now().format("yyyyMMdd.HHmmss") + "." + tag + ".csv";
                csvFile = new File(folder, filename);
            }
        }

        if (csvFile == null) {
            return null;
        }

        // The comparing flag selects the wide column set used by getAheadBehindTimeMs; without it
        // only the time and distance columns exist, which is what logToCsv writes.
        CsvLogger.Builder builder = new CsvLogger.Builder(csvFile, false);
        builder.addColumn("relTimeSec");
        builder.addColumn("relDistanceM");
        if (comparing) {
            builder.addColumn("aheadBehindTimeSec-KOM");
            builder.addColumn("aheadBehindTimeSec-PR");
            builder.addColumn("aheadBehindTimeSec-LAST");
            builder.addColumn("compareFactor-KOM");
            builder.addColumn("compareFactor-PR");
            builder.addColumn("compareFactor-LAST");
            builder.addColumn("estEndTimesSec");
        }

        CsvLogger csv = null;
        // An IOException is printed and turned into a null return, so callers treat a failed file
        // the same as disabled logging.
        try {
            csv = builder.build();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return csv;
    }

    private static boolean isLogToCsvEnabled() {
        // CSV output is on only while StdFileManager reports this config file as present.
        return StdFileManager.isSdCfgFileExists("cfg_StdSegmentProgressTracker_LogToCsv");
    }

    //  INNER CLASS -----------------------------------------------------------------------------------------------------------

    /**
     * Tracks reference effort to help determine 'ahead/behind' times.
     */
    private class ReferenceEffort {

        /**
         * The index equals the elapsed second while points are being added; interpolateRelTimeSec
         * removes leading points, after which indices shift, so all samples should be added before
         * the first comparison.
         */
        @NonNull
        final Array<EffortPoint> points = new Array<>();

        /**
         * Absolute time and distance seen at elapsed second 0; later samples are stored relative
         * to them, and they stay 0 if no sample arrives at second 0.
         */
        int absTimeSec0;
        double absDistanceM0;

        /**
         * Last interpolated time, returned only when there are no points at all; it starts at 0,
         * which callers read as unknown.
         */
        double lastRelTimeSec;

        @NonNull
        private final Logger L;

        @NonNull
        private final StdSegmentEffortType effortType;

        ReferenceEffort(@NonNull StdSegmentEffortType effortType) {
            // ReferenceEffort is an inner class so that it can read the outer tag for its logger
            // name.
            this.L = new Logger("StdSegmentProgressTracker-" + mLogTag + "-" + effortType);
            this.effortType = effortType;
        }

        long getRelTimeEndMs() {
            // The last point's time serves as the reference's finish time; with no points the
            // result is 0, meaning unknown.
            EffortPoint pointLast = points.getLast();
            if (pointLast == null) {
                return 0;
            } else {
                return pointLast.relTimeSec * 1000;
            }
        }

        void addDistanceM(int elapsedSecs, double absDistanceM) {
            // Only a sample at second 0 sets the distance baseline; e.g. 1200 m absolute at second
            // 0 and 1450 m at second 30 store 250 m at index 30.
            if (elapsedSecs == 0) {
                this.absDistanceM0 = absDistanceM;
            }

            EffortPoint point = propagate(elapsedSecs);
            point.relDistanceM = absDistanceM - absDistanceM0;
        }

        void addTimeSec(int elapsedSecs, int absTimeSec) {
            // Same baseline rule as for distance, applied to time.
            if (elapsedSecs == 0) {
                this.absTimeSec0 = absTimeSec;
            }

            EffortPoint point = propagate(elapsedSecs);
            point.relTimeSec = absTimeSec - absTimeSec0;
        }

        /**
         * @return reference effort time in ms or 0 if not known
         */
        long getReferenceEffortRelTimeMs(double relDistanceM) {
            // Times of 0 or less are reported as 0 so the caller treats them as unknown; e.g. 12.5
            // s becomes 12500 ms.
            double relTimeSec = interpolateRelTimeSec(relDistanceM);
            if (relTimeSec <= 0) {
                return 0;
            } else {
                return (long) (relTimeSec * 1000);
            }
        }

        /**
         * @return the reference effort's relative time in seconds at the given distance,
         * interpolated between its points
         */
        double interpolateRelTimeSec(double relDistanceM) {
            // Walks forward through the points in pairs A and B; each pass either returns or
            // discards A, so the loop ends once B reaches the distance or only one point is left.
            while (true) {
                EffortPoint pointA = points.get(0);
                if (pointA == null) {
                    return lastRelTimeSec;
                }

                EffortPoint pointB = points.get(1);
                if (pointB == null) {
                    // With one point left its time is returned for any distance, so beyond the end
                    // of the reference the answer is the reference's finish time.
                    return pointA.relTimeSec;
                }

                L.d("interpolateRelTimeSec PointA: ", pointA.relTimeSec, pointA.relDistanceM, " PointB: ", pointB.relTimeSec, pointB.relDistanceM);

                // Before the first point, the first point's time is returned rather than
                // extrapolating.
                if (relDistanceM < pointA.relDistanceM) {
                    return pointA.relTimeSec;
                } else if (relDistanceM >= pointA.relDistanceM && relDistanceM <= pointB.relDistanceM) {
                    // Linear interpolation between A and B, e.g. A (10 s, 50 m), B (20 s, 150 m),
                    // distance 100 m: pos 0.5, time gained 10 s, result 15 s, which is also kept
                    // in lastRelTimeSec.
                    double distance = pointB.relDistanceM - pointA.relDistanceM;
                    double pos = (relDistanceM - pointA.relDistanceM) / distance;
                    double timeGained = pointB.relTimeSec - pointA.relTimeSec;
                    lastRelTimeSec = (pointA.relTimeSec + pos * timeGained);
                    return lastRelTimeSec;
                } else {
                    // the given distance is already past point B, so point A is no longer needed
                    points.remove(0);
                }
            }
        }

        @SuppressLint("SdCardPath")
        void logToCsv() {
            L.i("logToCsv");
            // Each call creates a new time-stamped file tagged with the effort type, holding only
            // the points still present.
            CsvLogger csv = createCsvLogger(mLogTag + "." + effortType, false);
            if (csv == null) {
                return;
            }

            for (EffortPoint point : points) {
                csv.setCell("relTimeSec", point.relTimeSec);
                csv.setCell("relDistanceM", point.relDistanceM);

                csv.newLine();
            }

            csv.close();
        }

        //	INTERNAL -----------------------------------------------------------------------------------------------------------

        @NonNull
        EffortPoint propagate(int elapsedSecs) {
            // Appends points until index elapsedSecs exists; each new point copies the current
            // last point, or starts at zero when there is none, so skipped seconds repeat the last
            // known time and distance. E.g. with points up to index 2, a call for 5 adds indices
            // 3, 4 and 5.
            EffortPoint point = points.get(elapsedSecs);
            while (point == null) {
                point = new EffortPoint(points.getLast());
                points.add(point);
                point = points.get(elapsedSecs);
            }
            return point;
        }

        void scaleDistances(double distanceM) {
            EffortPoint lastPoint = points.getLast();

            if (lastPoint == null) {
                L.e("scaleDistances no points");
                return;
            }

            // The factor maps the last point's distance onto distanceM, e.g. 980 m and 1000 m give
            // about 1.0204; applying it to every point keeps proportions along the effort.
            double factor = 1.0 * distanceM / lastPoint.relDistanceM;
            L.i("scaleDistances", distanceM, "requires factor", factor);

            for (EffortPoint point : points) {
                point.relDistanceM *= factor;
            }

            L.v("scaleDistances last", points.getLast());
        }
    }

    /**
     * One second of a reference effort: time and distance relative to that effort's baseline.
     */
    private static class EffortPoint {

        /**
         * int is enough to handle effort times of ~68yrs (Integer.MAX_VALUE/(60*60*24*365))
         */
        int relTimeSec;

        double relDistanceM;

        /**
         * Used by propagate to carry the last values forward; a null source leaves both fields at
         * zero.
         */
        EffortPoint(@Nullable EffortPoint copy) {
            if (copy == null) {
                return;
            }
            this.relTimeSec = copy.relTimeSec;
            this.relDistanceM = copy.relDistanceM;
        }

        @Override
        public String toString() {
            return "EffortPoint [" + relTimeSec + "s " + relDistanceM + "m]";
        }

    }

}
