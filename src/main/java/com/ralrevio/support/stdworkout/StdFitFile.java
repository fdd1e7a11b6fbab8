/*
 * Maps between FIT files in a folder and the fields encoded in their names: start time in GMT as
 * yyyy-MM-dd-HHmmss, then app token, workout number and workout type, all joined by dashes and
 * ending in ".fit". The public constructor and the fromStdPeriod and fromStdWorkout factories
 * build a name from fields, while the private constructor, reached through fromFile, parses a name
 * back. The query methods list a folder, parse each entry with fromFile, drop names that don't
 * parse and filter the rest by field. All use of the shared DATE_FORMAT is synchronized on it,
 * because SimpleDateFormat keeps mutable state and isn't safe to share across threads.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.app.Hockey;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Manages a FIT file.
 *
 * Its filename must have the following format:
 * (START_TIME)-(APP_TOKEN/DEVICE_ID)-(WORKOUT_NUM)-(CRUX_WORKOUT_TYPE).fit
 *
 * START_TIME: yyyy-MM-dd-HHmmss in GMT
 */
public class StdFitFile {
    private final static @NonNull Logger L = new Logger("StdFitFile");

    /**
     * Second-resolution pattern, so names lose the milliseconds of a start time; its three dashes
     * produce four of the seven dash-separated parts the parser expects.
     */
    private final static @NonNull SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US);

    static {
        // GMT makes the formatted name the same whatever zone the device is set to.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Thrown inside this class when a name doesn't match the format; fromFile turns it into null.
     */
    private static class NotAFitFilenameException extends Exception {
        NotAFitFilenameException(@NonNull String reason) {
            super(reason);
        }
    }

    /**
     * Must be non-empty and dash-free when built from fields, since a dash would shift every later
     * field of the parsed name.
     */
    private final @NonNull String appToken; // equiv deviceId

    private final int workoutNum;

    private final @NonNull TimeInstant startTime;

    private final int mCruxWorkoutType;

    private final @NonNull File file;

    /**
     * Construct from a directory and filename properties.
     */
    public StdFitFile(@NonNull File directory, @NonNull String appToken, int workoutNum,
                      @NonNull TimeInstant startTime, int cruxWorkoutType) {

        if (appToken.isEmpty()) {
            throw new IllegalArgumentException("appToken can't be empty");
        }

        // A dash in the token would give the name more than seven dash-separated parts, so
        // fromFile could never parse it back.
        if (appToken.contains("-")) {
            throw new IllegalArgumentException("appToken can't contain dashes '" + appToken + "'");
        }

        // Negative numbers are rejected here; query uses a negative workoutNum to mean any number.
        if (workoutNum < 0) {
            throw new IllegalArgumentException("invalid workoutNum " + workoutNum);
        }

        this.appToken = appToken;
        this.workoutNum = workoutNum;
        // The instant is stored as given, milliseconds included, while the name keeps only whole
        // seconds, so an object parsed back from the same file reports its start time without the
        // milliseconds.
        this.startTime = startTime;
        this.mCruxWorkoutType = cruxWorkoutType;

        String filename;

        try {
            synchronized (DATE_FORMAT) {
                filename = startTime.format(DATE_FORMAT) + "-" + appToken + "-" + workoutNum + "-" + cruxWorkoutType + ".fit";
            }
        } catch (Exception ex) {
            Hockey.assert_("constructor threw", ex, startTime);
            // If formatting throws, the failure is reported and the name falls back to a fixed
            // start-time string, while the startTime field still holds the given instant.
            filename = "2000-01-01-000000" + "-" + appToken + "-" + workoutNum + "-" + cruxWorkoutType + ".fit";
        }


        file = new File(directory, filename);
    }

    /**
     * Construct from a FIT filename {@code file}.
     */
    private StdFitFile(@NonNull File file) throws NotAFitFilenameException {
        final String filename = file.getName();

        if (!filename.endsWith(".fit")) {
            throw new NotAFitFilenameException("Incorrect extension " + file);
        }

        // Only a trailing ".fit" is stripped before splitting on every dash.
        final String[] split = filename.replaceAll("\\.fit$", "").split("-");
        // Expects four date parts followed by token, number and type: yyyy, MM, dd, HHmmss, token,
        // num and type make seven.
        if (split.length != 7) {
            throw new NotAFitFilenameException("Incorrect '-' count " + file);
        }

        TimeInstant startTime;
        synchronized (DATE_FORMAT) {
            // Re-joins the four date parts into the single string the pattern parses.
            final String startTimeStr = split[0] + "-" + split[1] + "-" + split[2] + "-" + split[3];
            startTime = TimeInstant.fromString(DATE_FORMAT, startTimeStr);
            if (startTime == null) throw new NotAFitFilenameException("Incorrect start time " + file);
        }

        String appToken = split[4];

        int workoutNum;
        try {
            workoutNum = Integer.parseInt(split[5]);
        } catch (NumberFormatException ex) {
            L.e("fromFile invalid workoutNum", split[5]);
            throw new NotAFitFilenameException("Incorrect workoutNum " + file);
        }

        int cruxWorkoutType;
        try {
            cruxWorkoutType = Integer.parseInt(split[6]);
        } catch (NumberFormatException ex) {
            throw new NotAFitFilenameException("Incorrect stdWorkoutTypeCode " + file);
        }

        this.appToken = appToken;
        this.workoutNum = workoutNum;
        this.startTime = startTime;
        this.mCruxWorkoutType = cruxWorkoutType;
        this.file = file;
    }

    /**
     * Copies this file to {@code destFolder} preserving the filename if it doesn't already
     * exist.
     *
     * @return TRUE if destination file exists or it was copied.
     */
    public boolean copyTo(File destFolder) {
        final File dest = new File(destFolder, getName());
        // An existing file of the same name counts as success without comparing contents.
        if (dest.exists()) return true;
        return FileHelper.copy(getFile(), dest).success();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StdFitFile fitFile = (StdFitFile) o;

        // Identity is the file path alone, so two objects for the same path are equal whatever
        // fields they were built with; hashCode follows the same rule.
        return file.equals(fitFile.file);

    }

    /**
     * Fixes the header of the FIT file.
     *
     * @return TRUE if the header has been fixed.
     */
    public boolean fixHeader() {
        return StdFitUtils.fixHeader(file);
    }

    public @NonNull String getAppToken() {
        return appToken;
    }

    /**
     * Returns the same value as getAppToken, just as getWorkoutId returns workoutNum like
     * getWorkoutNum.
     */
    public @NonNull String getDeviceId() {
        return appToken;
    }

    public @NonNull File getFile() {
        return file;
    }

    /**
     * @return The filename (without the path component).
     */
    public @NonNull String getName() {
        return file.getName();
    }

    public @NonNull TimeInstant getStartTime() {
        return startTime;
    }

    public long getStartTimeMs() {
        return startTime.asMs();
    }

    public @NonNull StdWorkoutId getStdWorkoutId() {
        return new StdWorkoutId(appToken, workoutNum);
    }

    public int getCruxWorkoutType() {
        return mCruxWorkoutType;
    }

    public int getWorkoutId() {
        return workoutNum;
    }

    public int getWorkoutNum() {
        return workoutNum;
    }

    @Override public int hashCode() {
        return file.hashCode();
    }

    /**
     * Moves this FIT file to {@code destFolder} preserving the filename if it doesn't already
     * exist.
     *
     * @return TRUE if destination file exists or the move was successful.
     */
    public boolean moveTo(File destFolder) {
        File dest = new File(destFolder, getName());
        // As in copyTo, an existing destination is reported as success and the source is left
        // where it is.
        if (dest.exists()) return true;
        return FileHelper.move(getFile(), dest).success();
    }

    @Override public String toString() {
        return "StdFitFile [appToken=" + appToken + " workoutNum=" + workoutNum + " " +
                "startTimeMs=" + startTime + " " + file + "]";
    }

    @Nullable
    public static StdFitFile fromFile(@NonNull File file) {
        try {
            // A name that fails parsing yields null rather than an exception, which lets query
            // skip unrelated files in the folder.
            return new StdFitFile(file);
        } catch (NotAFitFilenameException ex) {
            return null;
        }
    }

    @NonNull
    public static StdFitFile fromStdPeriod(@NonNull StdPeriod stdPeriod, @NonNull File folder) {
        final String appToken = stdPeriod.getDeviceId();
        final int workoutId = stdPeriod.getWorkoutId();
        final long startTimeMs = stdPeriod.getStartTimeMs();
        // Converted from the period's epoch millis; the resulting name keeps only the whole
        // seconds of it.
        final TimeInstant startTime = TimeInstant.fromMs(startTimeMs);
        final int cruxWorkoutType = stdPeriod.getCruxWorkoutType();
        return new StdFitFile(folder, appToken, workoutId, startTime, cruxWorkoutType);
    }

    @NonNull
    public static StdFitFile fromStdWorkout(@NonNull StdWorkout stdWorkout, @NonNull File folder) {
        final StdWorkoutId stdWorkoutId = stdWorkout.getStdWorkoutId();
        final String appToken = stdWorkoutId.getAppToken();
        final int workoutNum = stdWorkoutId.getWorkoutNum();
        final TimeInstant startTime = stdWorkout.getStartTime();
        final int cruxWorkoutType = stdWorkout.getCruxWorkoutType();
        return new StdFitFile(folder, appToken, workoutNum, startTime, cruxWorkoutType);
    }

    @NonNull
    public static List<StdFitFile> query(@NonNull File folder, @Nullable String deviceId,
                                         int workoutNum) {
        // Passes -1 for both time bounds and null for the type, which disables those filters and
        // leaves token and number.
        return query(folder, deviceId, workoutNum, -1, -1, null);
    }

    @NonNull
    public static List<StdFitFile> query(@NonNull File folder, @Nullable String appToken, int workoutNum,
                                         long startTimeMinMs, @Nullable Integer cruxWorkoutType) {
        // Passes -1 as the max bound, so files starting at or after startTimeMinMs match. Names
        // store whole seconds, so the min bound is cut to its second.
        return query(folder, appToken, workoutNum, startTimeMinMs - startTimeMinMs % 1000, -1, cruxWorkoutType);
    }

    @NonNull
    public static List<StdFitFile> query(@NonNull File folder, @Nullable String appToken, int workoutNum,
                                         long startTimeMinMs, long startTimeMaxMs, @Nullable Integer cruxWorkoutType) {
        // listFiles gives null when the path isn't a readable directory, which yields an empty
        // result here.
        File[] files = folder.listFiles();
        if (files == null) {
            L.w("query folder.list() returned null");
            return new Array<>();
        }

        final List<StdFitFile> list = new ArrayList<>();

        for (File file : files) {
            StdFitFile stdFitFile = StdFitFile.fromFile(file);
            if (stdFitFile != null) {
                // Each filter is off at its "any" value: a null token or type, or a negative
                // number or bound.
                if (appToken != null && !appToken.equals(stdFitFile.appToken)) {
                    continue; // device token mismatch
                }
                if (workoutNum >= 0 && workoutNum != stdFitFile.workoutNum) {
                    continue; // workoutId mismatch
                }
                // Bounds are inclusive: with min 5000 a file starting at 5000 ms is kept and one
                // at 4000 ms is dropped.
                if (startTimeMinMs >= 0 && stdFitFile.startTime.asMs() < startTimeMinMs) {
                    continue; // startTime before min
                }
                if (startTimeMaxMs >= 0 && stdFitFile.startTime.asMs() > startTimeMaxMs) {
                    continue; // startTime after max
                }
                if (cruxWorkoutType != null && !cruxWorkoutType.equals(stdFitFile.mCruxWorkoutType)) {
                    continue; // cruxWorkoutType mismatch
                }
                list.add(stdFitFile);
            }
        }

        return list;
    }

    @Nullable
    public static StdFitFile queryFirst(@NonNull File folder, @Nullable String appToken,
                                        int workoutNum) {
        final List<StdFitFile> list = query(folder, appToken, workoutNum);
        int count = list.size();

        // With several matches the first in folder listing order is returned, and listFiles does
        // not sort that order.
        switch (count) {
            case 0:
                return null;
            case 1:
                return list.get(0);
            default:
                // Multiple results
                L.w("queryFirst", count, "result found, using first", folder, appToken, workoutNum);
                return list.get(0);
        }

    }

    @Nullable
    public static StdFitFile queryFirst(@NonNull File folder, @NonNull StdWorkoutId stdWorkoutId) {
        return queryFirst(folder, stdWorkoutId.getAppToken(), stdWorkoutId.getWorkoutNum());
    }

    @Nullable
    public static StdFitFile queryFirst(@NonNull File folder, @NonNull StdPeriod stdPeriod) {
        return queryFirst(folder, stdPeriod.getDeviceId(), stdPeriod.getWorkoutId());
    }

    @Nullable
    public static StdFitFile queryLatestThisLaunch(@NonNull File folder) {
        // The window runs from now minus upTimeMs up to now; e.g. now 100000 ms and uptime 40000
        // ms keep files whose named start falls between 60000 and 100000 ms.
        final long nowMs = TimeInstant.nowMs();
        final long upTimeMs = TimePeriod.upTimeMs();
        final List<StdFitFile> list = query(folder, null, -1, nowMs - upTimeMs, nowMs, null);

        if (list.isEmpty()) {
            L.i("queryLatestThisLaunch no FIT files this launch");
            return null;
        }

        // Sorted ascending by start time, so the last element is the latest; Collections.sort is
        // stable, so equal start times keep their listing order.
        Collections.sort(list, new Comparator<StdFitFile>() {
            @Override
            public int compare(@NonNull StdFitFile lhs, @NonNull StdFitFile rhs) {
                return Long.valueOf(lhs.getStartTimeMs()).compareTo(rhs.getStartTimeMs());
            }
        });

        return list.get(list.size() - 1);
    }

}
