/*
 * Decodes a stored workout's FIT file on a background thread and gathers graph samples, a map
 * path, segment efforts, leaderboard times, lap periods and zone definitions into one
 * StdWorkoutDetailsData. The decoder's callbacks write into this task's fields while decode()
 * runs, and doInBackground reads those fields afterwards to build the result, so each task
 * instance suits a single run. After the background step, onPostExecute may fetch a Strava
 * activity when FIT segments were found, and then hands the result to the subclass through
 * onComplete on the main thread.
 */
package com.ralrevio.support.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garmin.fit.DateTime;
import com.garmin.fit.SegmentLapMesg;
import com.garmin.fit.SegmentLeaderboardType;
import com.garmin.fit.WahooSegmentLeaderboardEntryMesg;
import com.github.mikephil.charting.utils.Utils;
import com.ralrevio.common.android.Screen;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.map.StdMapPath;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.share.StravaActivity;
import com.ralrevio.support.stdprocessors.StdPowerMovAvgSet;
import com.ralrevio.support.stdworkout.StdDataTypeAvgTypePair;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdFitWorkoutDecoder;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdPeriodGen;
import com.ralrevio.support.stdworkout.StdSample;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * #STD /History/ An AsyncTask which decodes a workout's FIT file into {@link StdWorkoutDetailsData}.
 */
public abstract class StdWorkoutDetailsDataTask extends AsyncTask<Void, Void, StdWorkoutDetailsData> {

    @NonNull
    private final Logger L = new Logger("StdWorkoutDetailsDataTask");

    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final Context mContext;

    @NonNull
    private final StdPeriodDao mWorkoutDao;

    /**
     * Number of forwarded samples per kept graph sample; 0 means every sample is kept, because
     * onStdSample only thins when this is above zero.
     */
    private final long mGraphSampleSkip;

    @NonNull
    private final StdWorkoutDetailsDataLineGraph mLineGraphData = new StdWorkoutDetailsDataLineGraph();

    @NonNull
    private final StdMapPath.Builder mStdMapPathBuilder = new StdMapPath.Builder();

    @NonNull
    private final List<StdWorkoutDetailsDataSegment> mSegmentsData = new ArrayList<>();

    /**
     * Leaderboard times keyed by segment, in whole seconds rounded from the FIT float value; a
     * later entry for the same segment replaces an earlier one.
     */
    @NonNull
    private final Map<StdSegmentId, Integer> mSegmentPrEffortTimesSec = new HashMap<>();

    @NonNull
    private final Map<StdSegmentId, Integer> mSegmentKomEffortTimesSec = new HashMap<>();

    @NonNull
    private final Map<StdSegmentId, Integer> mSegmentGoalEffortTimesSec = new HashMap<>();

    /**
     * Counts the samples that reach onStdSample (after the paused filter), not the decoder's
     * index, and drives the thinning modulo.
     */
    private int mStdSampleCount = 0;

    /**
     * False unless changed elsewhere; when false, paused samples are dropped and the graph spacing
     * is based on active duration.
     */
    private boolean mShowPausedSamples = false;

    @Nullable
    private int[] mHrZoneCeils = null;

    @Nullable
    private int[] mPwrZoneCeils = null;

    /**
     * Set only by the decoder's onDecodeComplete; still null after decode() means the task returns
     * null.
     */
    @Nullable
    private StdPeriodGen mWorkout = null;

    @NonNull
    private List<StdPeriod> mLaps = new ArrayList<>();

    public StdWorkoutDetailsDataTask(@NonNull Context context, @NonNull StdPeriodDao workoutDao) {
        mContext = context;
        mWorkoutDao = workoutDao;

        // Only keep about one graph sample per three pixels of screen width
        final int width = Screen.getWidthPixels(context) / 3;
        // Field initializers run before this body, so mShowPausedSamples is still false here and
        // the active duration is used.
        final long durationMs = mShowPausedSamples ? mWorkoutDao.getTotalDurationMs() : mWorkoutDao.getActiveDurationMs();
        // Seconds of workout per kept sample slot, e.g. 3,600,000 ms active on a 1080 px screen
        // gives width 360 and a skip of 3600 / 360 = 10; workouts shorter in seconds than width
        // give 0, keeping every sample.
        mGraphSampleSkip = durationMs / 1000L / width;
    }

    @NonNull
    public StdWorkoutDetailsDataTask start(@NonNull Context context) {
        Utils.init(context);
        L.i(">> TASK start");
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor; returning this allows chaining after
        // construction.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

    @Override
    @Nullable
    protected final StdWorkoutDetailsData doInBackground(Void... params) {
        L.i("<< TASK doInBackground");

        final long startUptimeMs = TimePeriod.upTimeMs();

        final File fitFolder = StdFileManager.get().getFitFolder();
        if (fitFolder == null) {
            L.e("doInBackground getFitFolder returned null");
            return null;
        }

        // Each early return of null still reaches onPostExecute, which passes null straight to
        // onComplete.
        final StdFitFile stdFitFile =StdFitFile.queryFirst(fitFolder, mWorkoutDao);
        if (stdFitFile == null) {
            L.e("doInBackground no stdFitFile");
            return null;
        }

        final StdFitWorkoutDecoder decoder = new StdFitWorkoutDecoder(stdFitFile.getFile()) {

            @Override
            protected void onDecodeComplete(@Nullable StdPeriod stdPeriod, @NonNull List<StdPeriod> laps,
                                            @NonNull List<StdPeriod> segments, @NonNull String filename,
                                            @Nullable int[] hrZoneCeils, @Nullable int[] pwrZoneCeils,
                                            @Nullable int[] spdZoneCeils) {
                super.onDecodeComplete(stdPeriod, laps, segments, filename, hrZoneCeils, pwrZoneCeils, spdZoneCeils);

                // mWorkout must be assigned before the next call, because getAvgPowerData reads it
                // and returns null while it is unset.
                mWorkout = (StdPeriodGen) stdPeriod;
                mLaps.addAll(laps);

                mLineGraphData.onDecodeComplete(getAvgPowerData());

                mHrZoneCeils = hrZoneCeils;
                mPwrZoneCeils = pwrZoneCeils;
            }

            @Override
            protected void onSegmentLapMesg(@NonNull SegmentLapMesg mesg) {
                StdWorkoutDetailsDataTask.this.onSegmentLapMesg(mesg);
            }

            @Override
            protected void onStdSample(int index, @NonNull StdSample stdSample) {
                // Paused samples are forwarded only when mShowPausedSamples is set; active samples
                // always pass.
                if (mShowPausedSamples) {
                    StdWorkoutDetailsDataTask.this.onStdSample(stdSample);
                } else if (stdSample.isActive()) {
                    StdWorkoutDetailsDataTask.this.onStdSample(stdSample);
                }
            }

            @Override
            protected void onWahooSegmentLeaderboardEntryMesg(@NonNull WahooSegmentLeaderboardEntryMesg mesg) {
                StdWorkoutDetailsDataTask.this.onWahooSegmentLeaderboardEntryMesg(mesg);
            }

            @Override
            protected void onGearStatus(long uxTimestamp, @NonNull GearSelection.GearStatus gearStatus) {
                StdWorkoutDetailsDataTask.this.L.v("onGearStatus", uxTimestamp, gearStatus);
                super.onGearStatus(uxTimestamp, gearStatus);
                mLineGraphData.addGearData(uxTimestamp, gearStatus);
            }
        };

        decoder.decode();

        if (mWorkout == null) {
            L.e("doInBackground no workout");
            return null;
        } else {
            // Copy the values stored in the DAO onto the decoded workout
            for (StdDataTypeAvgTypePair dtAt : StdDataTypeAvgTypePair.VALUES) {
                final Double value = mWorkoutDao.getValue(dtAt.dt, dtAt.at);
                if (value != null)
                    mWorkout.putValue(dtAt.dt, dtAt.at, value);
            }
        }

        final StdMapPath path = mStdMapPathBuilder.build();

        L.i("doInBackground took", TimePeriod.upTimeElapsedMs(startUptimeMs), "ms");

        return new StdWorkoutDetailsData(mWorkout, mLaps, mLineGraphData, path, mSegmentsData,
                mSegmentKomEffortTimesSec, mSegmentPrEffortTimesSec,
                mSegmentGoalEffortTimesSec, getHrZoneDefs(), getPwrZoneDefs());
    }

    protected abstract void onComplete(@Nullable StdWorkoutDetailsData details);

    @Override
    protected final void onPostExecute(@Nullable final StdWorkoutDetailsData stdWorkoutDetailsData) {
        L.i("<< TASK onPostExecute", stdWorkoutDetailsData);

        // Data with at least one FIT segment waits for the Strava fetch so the activity can be
        // attached first; all other results, including null, go to onComplete directly.
        if (stdWorkoutDetailsData != null && stdWorkoutDetailsData.getFitSegments().size() > 0) {
            L.i(">> StravaActivity fetchAsync in onPostExecute");

            StravaActivity.fetchAsync(mContext, mWorkoutDao, null, Long.MAX_VALUE, new StravaActivity.FetchCallback() {
                @Override
                public void onComplete(@Nullable StravaActivity stravaActivity) {
                    L.i("<< StravaActivity onComplete in onPostExecute", stravaActivity);

                    // A failed or empty fetch still completes, just without the Strava activity.
                    if (stravaActivity != null)
                        stdWorkoutDetailsData.setStravaActivity(stravaActivity);

                    StdWorkoutDetailsDataTask.this.onComplete(stdWorkoutDetailsData);
                }
            });

        } else {
            onComplete(stdWorkoutDetailsData);
        }
    }

    @Nullable
    private Map<Long, Float> getAvgPowerData() {
        if (mWorkout == null) {
            L.i("getAvgPowerData workout null");
            return null;
        }

        final Double maxPwrValue =  mWorkout.getValue(CruxDataType.POWER, CruxAvgType.MAX);
        if (maxPwrValue == null) {
            L.i("getAvgPowerData no power data");
            return null;
        }

        // Period in ms -> max average power over that period
        final Map<Long, Float> avgData = new LinkedHashMap<>();
        avgData.put((long) 1, maxPwrValue.floatValue());

        for (CruxDataType powerMovAvg : StdPowerMovAvgSet.POWER_MAS) {
            Double powerMovAvgValue =  mWorkout.getValue(powerMovAvg, CruxAvgType.MAX);
            // The first missing or -1 moving average ends the loop, so no longer period after it
            // is included even if it has a value.
            if (powerMovAvgValue == null || powerMovAvgValue == -1) {
                break;
            } else {
                avgData.put((long) powerMovAvg.getMaPeriodMs(), powerMovAvgValue.floatValue());
            }
        }

        // The final key is the total duration with the accumulated work value, defaulting to 0; if
        // that duration equals an earlier key, this entry replaces it in place.
        avgData.put(mWorkout.getTotalDurationMs(),(float) mWorkout.getValue(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME, 0d));

        return avgData;
    }

    @Nullable
    private ZoneTracker.ZoneDef[] getHrZoneDefs() {
        if (mHrZoneCeils == null)
            return null;

        return new ZoneTracker.ZoneDef[]{
                new ZoneTracker.ZoneDef(0.0, mHrZoneCeils[0]),
                new ZoneTracker.ZoneDef(mHrZoneCeils[0], mHrZoneCeils[1]),
                new ZoneTracker.ZoneDef(mHrZoneCeils[1], mHrZoneCeils[2]),
                new ZoneTracker.ZoneDef(mHrZoneCeils[2], mHrZoneCeils[3]),
                new ZoneTracker.ZoneDef(mHrZoneCeils[3], mHrZoneCeils[4])};
    }

    @Nullable
    private ZoneTracker.ZoneDef[] getPwrZoneDefs() {
        if (mPwrZoneCeils == null) {
            L.e("getPwrZoneDefs, power zone ceils null");
            return null;
        }
        if (mPwrZoneCeils.length == 0) {
            L.e("getPwrZoneDefs, power zone ceils length zero");
            return null;
        }

        final ZoneTracker.ZoneDef[] pwrZoneDefs = new ZoneTracker.ZoneDef[mPwrZoneCeils.length];
        pwrZoneDefs[0] = new ZoneTracker.ZoneDef(0.0, mPwrZoneCeils[0]);
        for (int i = 1; i < pwrZoneDefs.length; i++) {
            pwrZoneDefs[i] = new ZoneTracker.ZoneDef(mPwrZoneCeils[i - 1], mPwrZoneCeils[i]);
        }

        return pwrZoneDefs;

    }

    /**
     * Each missing or unparseable field logs an error and drops the whole message, so only
     * complete segment laps reach mSegmentsData.
     */
    private void onSegmentLapMesg(@NonNull SegmentLapMesg mesg) {
        L.i("onSegmentLapMesg", mesg);
        final String uuid = mesg.getUuid();
        if (uuid == null) {
            L.e("onSegmentLapMesg no uuid");
            return;
        }
        final StdSegmentId segmentId = StdSegmentId.fromFitId(uuid);
        if (segmentId == null) {
            L.e("onSegmentLapMesg invalid uuid", uuid);
            return;
        }

        final String name = mesg.getName();
        if (TextUtils.isEmpty(name)) {
            L.e("onSegmentLapMesg no name", name, uuid);
            return;
        }

        final Float timeSec = mesg.getTotalTimerTime();
        if (timeSec == null) {
            L.e("onSegmentLapMesg no timeSec", name, uuid);
            return;
        }

        final DateTime startTimeDt = mesg.getStartTime();
        if (startTimeDt == null) {
            L.e("onSegmentLapMesg no startTime", name, uuid);
            return;
        }
        final long startTimeMs = startTimeDt.getDate().getTime();

        // The timer time is rounded to whole seconds, e.g. 83.6 s becomes 84.
        final StdWorkoutDetailsDataSegment segmentData = new StdWorkoutDetailsDataSegment(segmentId, name, startTimeMs, Math.round(timeSec));
        mSegmentsData.add(segmentData);
    }

    private void onStdSample(@NonNull StdSample stdSample) {
        // With a skip of 10, counts 0, 10, 20 and so on pass, and the nine samples between each
        // are discarded for both the map path and the graph.
        if (mGraphSampleSkip > 0) {
            if ((mStdSampleCount++ % mGraphSampleSkip) != 0)
                return;
        }

        final Double lat = stdSample.getValue(CruxDataType.LAT);
        final Double lon = stdSample.getValue(CruxDataType.LON);
        // A point is added to the path only when both coordinates are present, while the line
        // graph still receives the sample.
        if ((lat != null) && (lon != null)) {
            mStdMapPathBuilder.add(lat, lon);
        }

        mLineGraphData.addStdSample(stdSample);
    }

    private void onWahooSegmentLeaderboardEntryMesg(@NonNull WahooSegmentLeaderboardEntryMesg mesg) {
        L.i("onWahooSegmentLeaderboardEntryMesg", mesg);

        String uuid = mesg.getSegmentUuid();
        if (uuid == null) {
            L.e("onWahooSegmentLeaderboardEntryMesg no uuid");
            return;
        }
        final StdSegmentId segmentId = StdSegmentId.fromFitId(uuid);
        if (segmentId == null) {
            L.e("onWahooSegmentLeaderboardEntryMesg invalid uuid", uuid);
            return;
        }

        Float effortTimeSec = mesg.getSegmentTime();
        if (effortTimeSec == null) {
            L.e("onWahooSegmentLeaderboardEntryMesg no effortTimeSec");
            return;
        }

        SegmentLeaderboardType rawType = mesg.getType();
        if (rawType == null) {
            L.e("onWahooSegmentLeaderboardEntryMesg no rawType");
            return;
        }

        StdSegmentEffortType type = StdSegmentEffortType.fromSegmentLeaderboardType(rawType);
        if (type == null) {
            L.e("onWahooSegmentLeaderboardEntryMesg invalid rawType", rawType);
            return;
        }

        final int effortTimeSecRounded = Math.round(effortTimeSec);

        // Only KOM and PR entries are stored; any other effort type is logged below but kept
        // nowhere.
        switch(type) {
            case KOM:
                mSegmentKomEffortTimesSec.put(segmentId, effortTimeSecRounded);
                break;
            case PR:
                mSegmentPrEffortTimesSec.put(segmentId, effortTimeSecRounded);
                break;
            default:
                break;
        }

        L.i("onWahooSegmentLeaderboardEntryMesg", type, effortTimeSec);
    }
}
