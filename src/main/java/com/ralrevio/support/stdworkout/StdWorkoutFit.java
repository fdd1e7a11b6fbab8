/*
 * Wraps a workout FIT file as a StdWorkout whose period summaries (whole workout, laps,
 * intervals), name and sample count are held in memory, while the samples themselves are decoded
 * again from the file by a fresh decoder on each loop call. Instances come only from the static
 * methods. decodeSyncUseDb first tries stored periods through StdPeriodDao and falls back to
 * decodeSync. decodeSync runs one full decoder pass that counts samples and captures the periods
 * in onDecodeComplete. The decodeAsync variants run either path on the AsyncTask thread pool and
 * hand the result, null on failure, to the listener on the main thread.
 */
package com.ralrevio.support.stdworkout;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class StdWorkoutFit implements StdWorkout {

    private static final Logger L = new Logger("StdWorkoutFit");

    @NonNull
    private final File mFile;

    @NonNull
    private final StdPeriod mWorkout;

    @NonNull
    private final Array<StdPeriod> mLaps;

    @NonNull
    private final Array<StdPeriod> mIntervals;

    @NonNull
    private String mName;

    /**
     * Upper bound applied in loop: samples whose index reaches it are dropped even if the file
     * holds more. On the database path it comes from the workout duration, not from counting
     * samples.
     */
    private final int mSampleCount;

    private StdWorkoutFit(@NonNull File file,
                          @NonNull StdPeriod workout,
                          @NonNull Array<StdPeriod> laps,
                          @NonNull Array<StdPeriod> intervals,
                          @NonNull String name,
                          int sampleCount) {
        mFile = file;
        mWorkout = workout;
        mLaps = laps;
        mIntervals = intervals;
        mName = name;
        mSampleCount = sampleCount;
    }

    public interface DecodeListener {
        void onDecodeComplete(@Nullable StdWorkoutFit wi);
    }

    //*********************************************************************************************
    // StdWorkout Implementation
    //*********************************************************************************************

    @Override
    public boolean loop(@NonNull final StdSample.Looper loop) {
        // Once the looper returns false, every later callback is ignored, so the looper never sees
        // another sample. The decode itself is not cut short by this flag.
        final AtomicBoolean keepLooping = new AtomicBoolean(true);
        return new StdFitWorkoutDecoder(mFile) {
            @Override
            protected void onStdSample(int index, @NonNull StdSample sample) {
                if (!keepLooping.get())
                    return;

                // Caps delivery at mSampleCount, so loop never reports more samples than
                // getSampleCount.
                if (index >= mSampleCount)
                    return;

                final boolean ret = loop.onStdSample(index, sample);
                // The return value of loop is decode()'s result, so stopping early through the
                // looper does not by itself make loop return false.
                keepLooping.set(ret);
            }
        }.decode();
    }

    @Override
    @NonNull
    public StdWorkoutId getStdWorkoutId() {
        return mWorkout.getStdWorkoutId();
    }

    @Override
    public int getCruxWorkoutType() {
        return mWorkout.getCruxWorkoutType();
    }

    @Override
    public int getWorkoutId() {
        return mWorkout.getWorkoutId();
    }

    @Override
    @NonNull
    public String getDeviceId() {
        return mWorkout.getDeviceId();
    }

    @Override
    public int getSampleCount() {
        // NB. we prematurely stop decoding at this sample count
        return mSampleCount;
    }

    @Override
    @NonNull
    public TimeInstant getStartTime() {
        return TimeInstant.fromMs(getStartTimeMs());
    }

    @Override
    public long getStartTimeMs() {
        return mWorkout.getStartTimeMs();
    }

    @Override
    public void refreshStdPeriods() {
        // Already populated
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodWorkout() {
        return mWorkout;
    }

    @Override
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * The database path builds instances with an empty name, so this setter is how a caller
     * supplies one afterwards.
     */
    public void setName(@NonNull String name) {
        mName = name;
    }

    @Override
    public int getIntervalCount() {
        return mIntervals.size();
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodInterval(int index) {
        return mIntervals.get(index);
    }

    @Override
    public int getLapCount() {
        return mLaps.size();
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodLap(int index) {
        return mLaps.get(index);
    }

    @Override
    public int getSamplePeriodSec() {
        // Fixed at one second. This matches the database path, which derives mSampleCount as whole
        // seconds of duration.
        return 1;
    }

    @Override
    public boolean contains(@NonNull CruxDataType type) {
        // A data type counts as present only if the whole-workout period has a FIRST value for it,
        // so a type recorded only in laps or samples reports false.
        return mWorkout.getValue(type, CruxAvgType.FIRST) != null;
    }

    //*********************************************************************************************
    // Static Creation Methods
    //*********************************************************************************************

    public static void decodeAsync(@NonNull final File file, @NonNull final DecodeListener listener) {
        L.i("decodeAsync", file);
        // Runs on THREAD_POOL_EXECUTOR, not the default serial executor, so several decodes can
        // proceed at once. onPostExecute runs on the main thread and forwards null when decoding
        // failed.
        new AsyncTask<File, Void, StdWorkoutFit>() {
            @Override
            protected @Nullable
            StdWorkoutFit doInBackground(@NonNull File... files) {
                return decodeSync(files[0]);
            }

            @Override
            protected void onPostExecute(StdWorkoutFit wi) {
                L.ie(wi != null, "decodeAsync onPostExecute", wi);
                listener.onDecodeComplete(wi);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    public static void decodeAsync(@NonNull final StdFitFile stdFitFile, @NonNull final DecodeListener listener) {
        L.i("decodeAsync", stdFitFile);
        // Same pattern as above, but uses the database-first path, so the work needs no input
        // parameter.
        new AsyncTask<Void, Void, StdWorkoutFit>() {
            @Override
            protected @Nullable
            StdWorkoutFit doInBackground(Void... params) {
                return decodeSyncUseDb(stdFitFile);
            }

            @Override
            protected void onPostExecute(StdWorkoutFit wi) {
                L.ie(wi != null, "decodeAsync onPostExecute", wi);
                listener.onDecodeComplete(wi);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    @WorkerThread
    public static StdWorkoutFit decodeSyncUseDb(@NonNull StdFitFile stdFitFile) {
        // Both the database queries and the file decode block, so calling this from the main
        // thread fails here.
        ThreadChecker.assertWorker();

        String appToken = stdFitFile.getAppToken();
        int workoutNum = stdFitFile.getWorkoutNum();

        StdPeriodDao workout = StdPeriodDao.queryWorkout(appToken, workoutNum);

        if (workout != null) {
            Array<StdPeriod> laps = new Array<StdPeriod>();
            laps.addAll(StdPeriodDao.queryLaps(appToken, workoutNum));

            Array<StdPeriod> intervals = new Array<StdPeriod>();
            intervals.addAll(StdPeriodDao.queryIntervals(appToken, workoutNum));

            int lapCount = laps.size();
            int intervalCount = intervals.size();

            // Stored periods are used only when both laps and intervals exist. A workout row with
            // either list empty falls through to a full file decode.
            if (lapCount > 0 && intervalCount > 0) {
                L.i("decodeSync workout found in database, skipping initial summaries loop");

                // Integer division truncates, e.g. a total duration of 3,725,400 ms gives 3725
                // samples at one per second.
                int sampleCount = (int) (workout.getTotalDurationMs() / 1000);

                return new StdWorkoutFit(stdFitFile.getFile(), workout, laps, intervals, "", sampleCount);
            } else {
                L.e("decodeSync workout found but no laps/intervals", lapCount, intervalCount, "loading periods from file");
            }
        } else {
            L.w("decodeSync", appToken, workoutNum, "not found loading periods from file");
        }

        // Passes the file's app token and workout number so the decoder receives them, unlike the
        // plain File overload.
        return decodeSync(stdFitFile);
    }

    @Nullable
    public static StdWorkoutFit decodeSync(@NonNull File file) {
        // null and -1 mean not set: decodeSync then leaves the decoder's app token and workout
        // number untouched.
        return decodeSync(file, null, -1);
    }

    @Nullable
    public static StdWorkoutFit decodeSync(@NonNull StdFitFile stdFitFile) {
        return decodeSync(stdFitFile.getFile(), stdFitFile.getAppToken(), stdFitFile.getWorkoutNum());
    }

    @Nullable
    public static StdWorkoutFit decodeSync(@NonNull File file, @Nullable String appToken, int workoutNum) {
        L.i("decodeSync", file);

        // The anonymous decoder can only capture final locals, so these atomic holders and arrays
        // act as mutable result slots filled by its callbacks.
        final AtomicReference<StdPeriod> workoutRef = new AtomicReference<>();
        final Array<StdPeriod> lapsRef = new Array<>();
        final Array<StdPeriod> intervalsRef = new Array<>();
        final AtomicReference<String> nameRef = new AtomicReference<>("");
        final AtomicInteger sampleCountRef = new AtomicInteger();

        L.i("decodeSync starting initial pass to create StdPeriods");

        // Initial pass: collect the periods, the name and the sample count

        StdFitWorkoutDecoder decoder = new StdFitWorkoutDecoder(file) {
            @Override
            protected void onStdSample(int index, @NonNull StdSample sample) {
                // Counts every sample the decoder emits, with no cap. This count becomes
                // mSampleCount and later bounds loop.
                sampleCountRef.incrementAndGet();
            }

            @Override
            protected void onDecodeComplete(@Nullable StdPeriod workout,
                                            @NonNull List<StdPeriod> laps,
                                            @NonNull List<StdPeriod> intervals,
                                            @NonNull String name,
                                            @Nullable int[] hrZoneCeilingsBpm,
                                            @Nullable int[] pwrZoneCeilingsW,
                                            @Nullable int[] spdZoneCeilingsKph) {

                // Collects the summaries at the end of the pass. If this callback never runs,
                // workoutRef stays null and the method returns null.
                workoutRef.set(workout);
                lapsRef.addAll(laps);
                intervalsRef.addAll(intervals);
                nameRef.set(name);
            }
        };

        if (appToken != null) {
            decoder.setAppToken(appToken);
        }

        if (workoutNum != -1) {
            decoder.setWorkoutNum(workoutNum);
        }

        boolean ok = decoder.decode();

        StdPeriod workout = workoutRef.get();
        String name = nameRef.get();

        // Fails if the decoder reported an error or produced no workout period, even when samples
        // were counted.
        if (ok && workout != null && name != null) {
            L.i("decodeSync initial pass OK");
            return new StdWorkoutFit(file, workout, lapsRef, intervalsRef, name, sampleCountRef.get());
        } else {
            L.e("decodeSync initial pass FAILED");
            return null;
        }
    }

}
