/*
 * Speaks workout progress through text-to-speech: state changes (start, pause, resume, stop), a
 * summary when a lap completes, and periodic summaries at a configured time interval or distance.
 * Session events arrive through a StdSessionManager listener that is started and stopped with this
 * manager. Each background poll calls checkAnnounceWorkoutData to test whether the live workout
 * has passed the next time or distance target. For periodic summaries the class registers its own
 * avg/min/max sets on the live workout and keeps them, their targets and the last announcement
 * time in a MustLock object that is only touched while holding its monitor. Every spoken summary
 * is built by announceAvgMinMax from the static formatting helpers, and periodic summaries stay
 * off unless a subclass returns a configuration from getTimeCfg or getDistCfg.
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.R;
import com.ralrevio.support.audio.StdTextToSpeechManager;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Basic workout announcer for use in workouts.
 * <p>
 * Can be extended to support announcing more custom data.
 */
public class StdWorkoutAnnouncer extends StdManager {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutAnnouncer");

    /**
     * Monitor and holder for all mutable announcer state; every read or write of its fields
     * happens inside synchronized (ML), because both the poll path and the session event handlers
     * reach them.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    public StdWorkoutAnnouncer(@NonNull Context ctx) {
        super(ctx);
    }

    @Override
    protected void onPollBg(long pollSequence) {
        // Super runs first, then the periodic targets are checked once per poll; pollSequence is
        // not otherwise used here.
        super.onPollBg(pollSequence);
        checkAnnounceWorkoutData();
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Context ctx = getContext();
        // Starts receiving session events; until this runs, onWorkoutStart never registers the
        // periodic sets, so checkAnnounceWorkoutData returns at once on every poll.
        mStdSessionManagerListener.start(ctx);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        // Only event delivery stops; the MustLock state is left as it is, so any registered sets
        // stay referenced until onWorkoutStop clears them.
        mStdSessionManagerListener.stop();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Announcements
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Speaks the duration, distance and averages of the given set, at most once every 30 seconds.
     *
     * @param isTime if true the duration is spoken before the distance, else after it.
     */
    private void announceAvgMinMax(@NonNull StdDataAvgMinMaxSet avgMinMaxSet,
                                   boolean isTime,
                                   @Nullable Double durationMsObj,
                                   @Nullable Double distanceMObj,
                                   @Nullable String prefixText,
                                   @NonNull String preDataIntroText) {
        // One throttle shared by lap, time and distance summaries: a call within 30000 ms of the
        // last accepted one is dropped, not queued. Example: accepted at uptime 100000, a lap at
        // 120000 is skipped and one at 130000 is spoken. lastTimeMs starts at 0, so the first call
        // passes once uptime reaches 30000 ms.
        synchronized (ML) {
            long uptimeMs = TimePeriod.upTimeMs();
            if (uptimeMs - ML.lastTimeMs < 30000) {
                L.w("announceAvgMinMax too soon since last announcement");
                return;
            }
            ML.lastTimeMs = uptimeMs;
        }

        // Every average is read as ACCUM_OVER_TIME and handed on as a per-second value: distance
        // as metres per second, heart beats and revs as events per second, work as watts, matching
        // the conversions in the helpers. A null leaves that item out of the sentence.
        Double distanceMOv = avgMinMaxSet.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
        Double heartrateBpsOv = avgMinMaxSet.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
        Double cadenceRpsOv = avgMinMaxSet.getValue(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);
        Double powerWattsOv = avgMinMaxSet.getValue(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME);

        L.v("announceAvgMinMax durationMs", durationMsObj);
        L.v("announceAvgMinMax distanceM", distanceMObj);
        L.v("announceAvgMinMax speedMps", distanceMOv);
        L.v("announceAvgMinMax heartrateBps", heartrateBpsOv);
        L.v("announceAvgMinMax cadenceRps", cadenceRpsOv);
        L.v("announceAvgMinMax powerWatts", powerWattsOv);

        // Parts are collected in speaking order: optional prefix, then duration and distance, then
        // the intro and the averages.
        List<String> text = new ArrayList<>();
        if (prefixText != null)
            text.add(prefixText);

        // Duration / Distance
        if (isTime) {
            // Time-based summaries and laps lead with the elapsed time; the else branch serves
            // distance-based summaries, which lead with the distance reached. A null duration or
            // distance is skipped.
            if (durationMsObj != null) {
                text.add(duration(durationMsObj.longValue()));
            }
            if (distanceMObj != null) {
                text.add(distance(distanceMObj.doubleValue()));
            }
        } else {
            if (distanceMObj != null) {
                text.add(distance(distanceMObj.doubleValue()));
            }
            if (durationMsObj != null) {
                text.add(duration(durationMsObj.longValue()));
            }
        }

        // The intro is spoken only when at least one average follows it, so a set with no values
        // yields just the prefix and the duration and distance.
        if ((distanceMOv != null) || (heartrateBpsOv != null) || (cadenceRpsOv != null) || (powerWattsOv != null)) {

            text.add(preDataIntroText);

            if (distanceMOv != null) {
                text.add(speedOrPace(distanceMOv.doubleValue()));
            }
            if (heartrateBpsOv != null) {
                text.add(heartrate(heartrateBpsOv.doubleValue()));
            }
            if (cadenceRpsOv != null) {
                text.add(cadence(cadenceRpsOv.doubleValue()));
            }
            if (powerWattsOv != null) {
                text.add(power(powerWattsOv.doubleValue()));
            }
        }

        StringBuilder sb = new StringBuilder();

        for (String str : text) {
            // Each part is followed by ", " so the speech engine pauses between items, including
            // after the last one.
            sb.append(str).append(", ");
        }

        StdTextToSpeechManager.get().speak(sb.toString(), false);
    }

    /**
     * Speaks the totals and averages of the most recently completed lap, subject to the shared 30
     * second throttle.
     */
    private void announceLap() {
        String intro;

        StdSessionWorkout workout = StdSessionManager.get().getLiveWorkout();
        if (workout == null) {
            L.e("announceLap no workout");
            return;
        }
        Array<StdSessionLap> laps = workout.getLaps();
        // The second-to-last entry of the laps list is taken as the lap to announce and numbered
        // from one for speech: with three entries, index 1 is used and spoken as "Lap 2 complete".
        int actualLapNo = laps.size() - 2;
        StdSessionLap lap = laps.get(actualLapNo);
        if (lap == null) {
            L.e("announceLap no lap");
            return;
        }

        Context ctx = getContext();

        // The lap prefix is built in English in code, while the intro before the averages comes
        // from resources.
        String prefixText = "Lap " + (actualLapNo + 1) + " complete";
        intro = ctx.getString(R.string.announce_you_averaged);

        StdDataAvgMinMaxSet lapAvgMinMaxSet = lap.getLapAvgMinMaxSet();

        // Lap totals use ACCUM for active duration and distance, whereas announceAvgMinMax reads
        // the averages as ACCUM_OVER_TIME; isTime true speaks the duration first.
        Double durationMs = lapAvgMinMaxSet.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
        Double distanceM = lapAvgMinMaxSet.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM);

        announceAvgMinMax(lapAvgMinMaxSet, true, durationMs, distanceM, prefixText, intro);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Custom
    // ///////////////////////////////////////////////////////////////////////

    private void checkAnnounceWorkoutData() {
        // The whole check runs under ML so session events cannot replace or clear the sets halfway
        // through. announceAvgMinMax and the register methods lock ML again, which Java monitors
        // allow because they are reentrant.
        synchronized (ML) {
            // Nothing to do before onWorkoutStart has registered a set, or after onWorkoutStop has
            // cleared both.
            if ((ML.timeAvgMinMaxSet == null) && (ML.distAvgMinMaxSet == null))
                return;

            Context ctx = getContext();
            long uptimeMs = TimePeriod.upTimeMs();

            Double distanceMOv = null;
            Double durationActiveMs = null;

            StdSessionWorkout workout = StdSessionManager.get().getLiveWorkout();
            if (workout != null) {
                // Active duration and total distance drive both targets. With no live workout they
                // stay null, so neither summary can fire, though a first-poll target can still be
                // initialised below.
                durationActiveMs = (double) workout.getActiveDurationMs();
                distanceMOv = workout.getValue(CruxDefn.DISTANCE).getValue();
            } else {
                L.e("checkAnnounceWorkoutData no live workout");
            }

            if (ML.timeAvgMinMaxSet != null) {
                StdWorkoutAnnouncerTimeCfg timeCfg = getTimeCfg();
                if (timeCfg != null) {
                    // Passed the next announcement time
                    int announceDurationMin = timeCfg.getDurationMin();

                    // -1 marks an unset target: the first poll after start sets it to one
                    // interval, for example FIVE_MIN gives 5 * 60000 = 300000 ms, and only later
                    // polls compare against it.
                    if (ML.nextAnnounceTimeMs == -1) {
                        ML.nextAnnounceTimeMs = announceDurationMin * 60000;
                        L.v("checkAnnounceWorkoutData nextAnnounceTimeMs", ML.nextAnnounceTimeMs);
                    } else if ((durationActiveMs != null) && (durationActiveMs > ML.nextAnnounceTimeMs)) {
                        // Fires once active duration exceeds the target. At 300500 ms with target
                        // 300000, the target 300000 is spoken as the time rather than the exact
                        // duration, while the distance is the current total. The set's accumulator
                        // is updated to now first because MyStdDataAvgMinMaxSet reports its active
                        // duration from it.
                        ML.timeAvgMinMaxSet.durationAccumulator.update(uptimeMs);

                        String preDataIntroText = ctx.getString(timeCfg.getIntroStringId());
                        announceAvgMinMax(ML.timeAvgMinMaxSet, true, (double) ML.nextAnnounceTimeMs, distanceMOv, null, preDataIntroText);

                        // Since-last modes swap in a fresh set so the next summary covers only the
                        // coming interval; whole-workout modes keep the set registered at start.
                        if (timeCfg.isSinceLast()) {
                            registerTimeAvgMinMaxSet();
                        }

                        // The target moves on by one interval even when the throttle dropped the
                        // announcement, so a skipped summary is never retried: 300000 becomes
                        // 600000. If active duration is already several intervals ahead, later
                        // polls advance it one step each.
                        ML.nextAnnounceTimeMs += (announceDurationMin * 60000);
                        L.v("checkAnnounceWorkoutData nextAnnounceTimeMs", ML.nextAnnounceTimeMs);
                    }
                }
            }

            if (ML.distAvgMinMaxSet != null) {
                StdWorkoutAnnouncerDistCfg distCfg = getDistCfg();
                if (distCfg != null) {
                    // Passed the next announcement distance
                    int announceDistanceM = distCfg.getDistanceM();

                    // Same -1 scheme for distance: ONE_KM gives a first target of 1000 m.
                    if (ML.nextAnnounceDistM == -1) {
                        ML.nextAnnounceDistM = announceDistanceM;
                        L.v("checkAnnounceWorkoutData nextAnnounceDistM", ML.nextAnnounceDistM);
                    } else if ((distanceMOv != null) && (distanceMOv >= ML.nextAnnounceDistM)) {
                        // Uses >= where the time check uses >, so reaching exactly 1000 m
                        // triggers. The spoken distance is the target and the spoken duration is
                        // the current active duration; isTime false puts distance first.
                        ML.distAvgMinMaxSet.durationAccumulator.update(uptimeMs);

                        String preDataIntroText = ctx.getString(distCfg.getIntroStringId());
                        announceAvgMinMax(ML.distAvgMinMaxSet, false, durationActiveMs, (double) ML.nextAnnounceDistM, null, preDataIntroText);

                        if (distCfg.isSinceLast()) {
                            registerDistAvgMinMaxSet();
                        }

                        // Advances by one step, e.g. 1000 to 2000, however far past the target the
                        // workout already is.
                        ML.nextAnnounceDistM += announceDistanceM;
                        L.v("checkAnnounceWorkoutData nextAnnounceDistM", ML.nextAnnounceDistM);
                    }

                }
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Session events
    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId workoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            L.v("<< StdSessionManager onSessionEvent", workoutId, event, intentTag);

            // Any event value not listed falls through the switch and is ignored.
            switch (event) {
                case START:
                    onWorkoutStart();
                    break;
                case PAUSE_USER:
                case PAUSE_AUTO:
                    onWorkoutPause();
                    break;
                case RESUME_USER:
                case RESUME_AUTO:
                    onWorkoutResume();
                    break;
                case LAP:
                    onWorkoutLap();
                    break;
                case STOP:
                    onWorkoutStop();
                    break;
            }
        }
    };

    private void onWorkoutLap() {
        // Overridable hook: a subclass returning false silences lap summaries while the lap
        // handling elsewhere stays the same.
        if (isAnnounceOnLap()) {
            announceLap();
        }
    }

    private void onWorkoutPause() {
        // The spoken notice depends on isAnnounceOnStateChange, but pausing the accumulators below
        // always happens.
        if (isAnnounceOnStateChange()) {
            StdTextToSpeechManager.get().speak(R.string.announce_workout_paused, false);
        }

        // Pausing each set's own accumulator keeps paused time out of the active duration that set
        // reports through getActiveDurationMs. Both sets are paused at the same uptime.
        synchronized (ML) {
            long uptimeMs = TimePeriod.upTimeMs();
            if (ML.timeAvgMinMaxSet != null) {
                ML.timeAvgMinMaxSet.durationAccumulator.pause(uptimeMs);
            }
            if (ML.distAvgMinMaxSet != null) {
                ML.distAvgMinMaxSet.durationAccumulator.pause(uptimeMs);
            }
        }
    }

    private void onWorkoutResume() {
        // The resume notice can be switched off by a subclass, but resuming the accumulators
        // always happens.
        if (isAnnounceOnStateChange()) {
            StdTextToSpeechManager.get().speak(R.string.announce_workout_resumed, false);
        }

        // Resumes both accumulators at the same uptime so they restart counting from this moment.
        synchronized (ML) {
            long uptimeMs = TimePeriod.upTimeMs();
            if (ML.timeAvgMinMaxSet != null) {
                ML.timeAvgMinMaxSet.durationAccumulator.resume(uptimeMs);
            }
            if (ML.distAvgMinMaxSet != null) {
                ML.distAvgMinMaxSet.durationAccumulator.resume(uptimeMs);
            }
        }
    }

    private void onWorkoutStart() {
        if (isAnnounceOnStateChange()) {
            StdTextToSpeechManager.get().speak(R.string.announce_workout_started, false);
        }

        // A set is registered only for a mode a subclass has configured; with both getters
        // returning null nothing is registered and polling stays idle.
        if (getDistCfg() != null) {
            registerDistAvgMinMaxSet();
        }
        if (getTimeCfg() != null) {
            registerTimeAvgMinMaxSet();
        }
    }

    private void onWorkoutStop() {
        if (isAnnounceOnStateChange()) {
            StdTextToSpeechManager.get().speak(R.string.announce_workout_complete, false);
        }

        synchronized (ML) {
            // Clearing both sets makes checkAnnounceWorkoutData return early, and resetting the
            // targets to -1 makes the next workout initialise them again on its first poll. The
            // sets are not removed from the finished workout here.
            ML.distAvgMinMaxSet = null;
            ML.timeAvgMinMaxSet = null;
            ML.nextAnnounceTimeMs = -1;
            ML.nextAnnounceDistM = -1;
        }
    }

    private void registerDistAvgMinMaxSet() {
        // Needs a live workout; without one the previous set, if any, stays in place unchanged.
        StdSessionWorkout workout = StdSessionManager.get().getLiveWorkout();
        if (workout == null) {
            L.e("registerDistAvgMinMaxSet no workout");
            return;
        }

        synchronized (ML) {
            // The old set is detached from the workout before the replacement is attached, so the
            // workout holds one distance set from this class at a time.
            if (ML.distAvgMinMaxSet != null) {
                workout.removeCustomAvgMinMaxSet(ML.distAvgMinMaxSet);
            }
            // The parent is taken from the workout, and the tag is used for the set's own logging.
            ML.distAvgMinMaxSet = new MyStdDataAvgMinMaxSet(workout.getParent(), "distAvgMinMaxSet");
            workout.addCustomAvgMinMaxSet(ML.distAvgMinMaxSet);
        }
    }

    private void registerTimeAvgMinMaxSet() {
        StdSessionWorkout workout = StdSessionManager.get().getLiveWorkout();
        if (workout == null) {
            L.e("registerTimeAvgMinMaxSet no workout");
            return;
        }

        synchronized (ML) {
            // Same replace-then-add sequence as registerDistAvgMinMaxSet, applied to the
            // time-based set.
            if (ML.timeAvgMinMaxSet != null) {
                workout.removeCustomAvgMinMaxSet(ML.timeAvgMinMaxSet);
            }
            ML.timeAvgMinMaxSet = new MyStdDataAvgMinMaxSet(workout.getParent(), "timeAvgMinMaxSet");
            workout.addCustomAvgMinMaxSet(ML.timeAvgMinMaxSet);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Helper
    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    protected static String cadence(@NonNull StdValue intervalCpsOv) {
        // StdValue overloads unwrap the number and pass it to the private double overloads, which
        // wrap it in a typed value before formatting.
        return cadence(intervalCpsOv.getValue().doubleValue());
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    protected static String cadence(@NonNull Rate rate) {
        // The workout type is read from config on each call. Runs are described in steps and other
        // types in crank revolutions; the int cast truncates, so 89.9 per minute is spoken as 89.
        if (CruxWorkoutType.isRun(StdCfgManager.get().getAppWorkoutType(null, null))) {
            int stepsPerMin = (int) rate.asEventsPerMinute();
            return String.format("Running cadence, %d steps per minute", stepsPerMin);
        } else {
            int rpm = (int) rate.asEventsPerMinute();
            return String.format("Cadence, %d crank revs per minute", rpm);
        }
    }

    @NonNull
    protected static String distance(@NonNull StdValue distanceMOv) {
        return distance(distanceMOv.getValue().doubleValue());
    }

    @NonNull
    protected static String distance(@NonNull Distance distance) {
        String text = "Distance, ";
        // The same metric setting picks the units for distance, speed and pace.
        if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
            text += distance.formatKm("[KM1-] kilometers", "[M0] meters");
        } else {
            text += distance.format("[MI1-] miles");
        }
        // Singular is fixed only for exactly 1: " 1 kilometers" becomes " 1 kilometer", while " 21
        // kilometers" is untouched because the match needs a space before the 1.
        text = text.replace(" 1 kilometers", " 1 kilometer").replace(" 1 miles", " 1 mile");
        return text;
    }

    @NonNull
    protected static String duration(@NonNull StdValue durationMsOv) {
        return duration(durationMsOv.getValue().longValue());
    }

    @NonNull
    protected static String duration(long durationMs) {
        TimePeriod duration = TimePeriod.fromMs(durationMs);
        return duration(duration);
    }

    @NonNull
    protected static String duration(@NonNull TimePeriod duration) {
        String text = "Time, ";
        text += duration.format(null, null, "[H] hours [m] minutes [s] seconds", "[m] minutes [s] seconds",
                "[s] seconds");

        // Zero parts are blanked, then singulars fixed: "Time, 1 minutes 0 seconds" becomes "Time,
        // 1 minutes " then "Time, 1 minute ", and trim drops the trailing space. replaceAll takes
        // regular expressions, but these patterns contain no special characters.
        text = text.replaceAll(" 0 seconds", " ");
        text = text.replaceAll(" 0 minutes", " ");
        text = text.replaceAll(" 1 hours", " 1 hour");
        text = text.replaceAll(" 1 minutes", " 1 minute");
        text = text.replaceAll(" 1 seconds", " 1 second");
        return text.trim();
    }

    @NonNull
    protected static String heartrate(@NonNull StdValue intervalBpsOv) {
        return heartrate(intervalBpsOv.getValue().doubleValue());
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    protected static String heartrate(@NonNull Rate rate) {
        // The int cast truncates, so 149.9 beats per minute is spoken as 149.
        int beatsPerMin = (int) rate.asEventsPerMinute();
        return String.format("Heartrate, %d BPM", beatsPerMin);
    }

    @NonNull
    protected static String pace(@NonNull Speed speedMpsOv) {
        // If the speed gives no pace period the text stays empty and only "Pace, " is returned.
        String paceText = "";
        if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
            TimePeriod pace = speedMpsOv.asTimePeriodPerKilometer();
            if (pace != null) {
                paceText = pace.format("[M] minutes [s] seconds per kilometer");
            }
        } else {
            TimePeriod pace = speedMpsOv.asTimePeriodPerMile();
            if (pace != null) {
                paceText = pace.format("[M] minutes [s] seconds per mile");
            }
        }

        String text = "Pace, " + paceText;
        // String.replace changes every occurrence; zero parts become a single space and, unlike
        // duration, the result is not trimmed.
        text = text.replace(" 0 minutes", " ").replace(" 0 seconds", " ");
        text = text.replace(" 1 minutes", " 1 minute").replace(" 1 seconds", " 1 second");
        return text;
    }

    @NonNull
    protected static String power(@NonNull StdValue intervalWattsOv) {
        return power(intervalWattsOv.getValue().doubleValue());
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    protected static String power(@NonNull Power power) {
        // The int cast truncates, so 249.7 W is spoken as 249 watts.
        int watts = (int) power.asWatts();
        return String.format("Power, %d watts", watts);
    }

    @NonNull
    protected static String speed(@NonNull Speed speedMpsOv) {
        String text = "Speed, ";
        if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
            text += speedMpsOv.format("[KPH0] kilometers per hour");
        } else {
            text += speedMpsOv.format("[MPH0] miles per hour");
        }
        return text;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Helper
    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    protected static String speedOrPace(@NonNull StdValue speedMpsOv) {
        return speedOrPace(speedMpsOv.getValue().doubleValue());
    }

    @NonNull
    protected static String speedOrPace(@NonNull Speed speedMpsOv) {
        // Runs hear pace and every other workout type hears speed; the type is read from config on
        // each call.
        if (CruxWorkoutType.isRun(StdCfgManager.get().getAppWorkoutType(null, null))) {
            return pace(speedMpsOv);
        } else {
            return speed(speedMpsOv);
        }

    }

    // ///////////////////////////////////////////////////////////////////////
    // Helper
    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    private static String cadence(double intervalCpsOv) {
        // Private double overloads are the common path for announceAvgMinMax and the StdValue
        // overloads, each wrapping the raw per-second or metre value in its typed form.
        return cadence(Rate.fromEventsPerSecond(intervalCpsOv));
    }

    @NonNull
    private static String distance(double distanceMOv) {
        return distance(Distance.fromM(distanceMOv));
    }

    @NonNull
    private static String heartrate(double intervalBpsOv) {
        return heartrate(Rate.fromEventsPerSecond(intervalBpsOv));
    }

    @NonNull
    private static String power(double intervalWattsOv) {
        return power(Power.fromWatts(intervalWattsOv));
    }

    @NonNull
    private static String speedOrPace(double speedMpsOv) {
        return speedOrPace(Speed.fromMetersPerSecond(speedMpsOv));
    }

    // ///////////////////////////////////////////////////////////////////////
    // Can be overridden
    // ///////////////////////////////////////////////////////////////////////

    protected boolean isAnnounceOnLap() {
        // Hooks for subclasses. By default laps and state changes are announced, but there are no
        // periodic summaries because both config getters return null.
        return true;
    }

    protected boolean isAnnounceOnStateChange() {
        return true;
    }

    @Nullable
    protected StdWorkoutAnnouncerDistCfg getDistCfg() {
        return null;
    }

    @Nullable
    protected StdWorkoutAnnouncerTimeCfg getTimeCfg() {
        return null;
    }

    /**
     * Its fields have no locking of their own; callers guard them with the outer ML monitor.
     */
    private static class MustLock {

        /**
         * Uptime of the last summary that passed the throttle; starts at 0.
         */
        long lastTimeMs;

        @Nullable
        MyStdDataAvgMinMaxSet distAvgMinMaxSet;

        @Nullable
        MyStdDataAvgMinMaxSet timeAvgMinMaxSet;

        /**
         * -1 means the target is not yet set for the current workout, in milliseconds of active
         * time.
         */
        long nextAnnounceTimeMs = -1;

        /**
         * -1 means unset; otherwise the next distance in metres at which a summary fires.
         */
        long nextAnnounceDistM = -1;

    }

    /**
     * Avg/min/max set whose active duration comes from its own accumulator instead of the workout,
     * so pauses and since-last resets are tracked per set.
     */
    private static class MyStdDataAvgMinMaxSet extends StdDataAvgMinMaxSet {

        @NonNull
        private final String logTag;

        @NonNull
        final StdDurationAccumulator durationAccumulator;

        public MyStdDataAvgMinMaxSet(@NonNull Parent parent, @NonNull String logTag) {
            super(parent, logTag);
            this.logTag = logTag;
            this.durationAccumulator = new StdDurationAccumulator(true);
        }

        @Override
        protected final long getActiveDurationMs() {
            // final prevents any further subclass from changing where this set's active duration
            // comes from.
            long durationActiveMs = durationAccumulator.getDurationActiveMs();
            L.v("getActiveDurationMs", logTag, durationActiveMs);
            return durationActiveMs;
        }
    }

    /**
     * Time-based modes: getDurationMin gives the interval in minutes and isSinceLast whether the
     * set is replaced after each summary.
     */
    public enum StdWorkoutAnnouncerTimeCfg {
        ONE_MIN_SINCE,      // Announce every minute, averages since the last announcement
        FIVE_MIN_SINCE,     // Announce every five minutes, averages since the last announcement
        TEN_MIN_SINCE,      // Announce every 10 minutes, averages since the last announcement
        ONE_MIN_WHOLE,      // Announce every minute, averages over the whole workout
        FIVE_MIN_WHOLE,     // Announce every five minutes, averages over the whole workout
        TEN_MIN_WHOLE,      // Announce every 10 minutes, averages over the whole workout
        ;

        public boolean isSinceLast() {
            switch (this) {
                // Every constant has a case, so the default branch runs only for a constant added
                // without one.
                default:
                    Logger.assert_(this);
                    return false;
                case ONE_MIN_SINCE:
                case FIVE_MIN_SINCE:
                case TEN_MIN_SINCE:
                    return true;
                case ONE_MIN_WHOLE:
                case FIVE_MIN_WHOLE:
                case TEN_MIN_WHOLE:
                    return false;
            }
        }

        public int getDurationMin() {
            switch (this) {
                default:
                    Logger.assert_(this);
                    // Integer.MAX_VALUE is reached only for a constant that has no case.
                    return Integer.MAX_VALUE;
                case ONE_MIN_SINCE:
                case ONE_MIN_WHOLE:
                    return 1;
                case FIVE_MIN_SINCE:
                case FIVE_MIN_WHOLE:
                    return 5;
                case TEN_MIN_SINCE:
                case TEN_MIN_WHOLE:
                    return 10;
            }
        }

        @StringRes
        public int getIntroStringId() {
            // All whole-workout modes share one intro string, while each since-last interval has
            // its own.
            switch (this) {
                default:
                    Logger.assert_(this);
                    return 0;
                case ONE_MIN_SINCE:
                    return R.string.announce_ONE_MIN_SINCE;
                case ONE_MIN_WHOLE:
                case FIVE_MIN_WHOLE:
                case TEN_MIN_WHOLE:
                    return R.string.announce_WHOLE;
                case FIVE_MIN_SINCE:
                    return R.string.announce_FIVE_MIN_SINCE;
                case TEN_MIN_SINCE:
                    return R.string.announce_TEN_MIN_SINCE;
            }
        }
    }

    /**
     * Distance-based modes: getDistanceM gives the step in metres and isSinceLast whether the set
     * is replaced after each summary.
     */
    public enum StdWorkoutAnnouncerDistCfg {
        HALF_KM_SINCE,            // Announce every half km, averages since the last announcement
        ONE_KM_SINCE,             // Announce every 1 km, averages since the last announcement
        FIVE_KM_SINCE,            // Announce every 5 km, averages since the last announcement
        HALF_KM_WHOLE,            // Announce every half km, averages over the whole workout
        ONE_KM_WHOLE,             // Announce every km, averages over the whole workout
        FIVE_KM_WHOLE,            // Announce every five km, averages over the whole workout
        HALF_MILE_SINCE,          // Announce every half mile, averages since the last announcement
        ONE_MILE_SINCE,           // Announce every 1 mile, averages since the last announcement
        FIVE_MILE_SINCE,          // Announce every 5 miles, averages since the last announcement
        HALF_MILE_WHOLE,          // Announce every half mile, averages over the whole workout
        ONE_MILE_WHOLE,           // Announce every mile, averages over the whole workout
        FIVE_MILE_WHOLE,          // Announce every five miles, averages over the whole workout
        ;

        public boolean isSinceLast() {
            switch (this) {
                // As in the time enum, the default branch runs only for a constant added without a
                // case.
                default:
                    Logger.assert_(this);
                    return false;
                case HALF_KM_SINCE:
                case ONE_KM_SINCE:
                case FIVE_KM_SINCE:
                case HALF_MILE_SINCE:
                case ONE_MILE_SINCE:
                case FIVE_MILE_SINCE:
                    return true;
                case HALF_KM_WHOLE:
                case ONE_KM_WHOLE:
                case FIVE_KM_WHOLE:
                case HALF_MILE_WHOLE:
                case ONE_MILE_WHOLE:
                case FIVE_MILE_WHOLE:
                    return false;
            }
        }

        public int getDistanceM() {
            switch (this) {
                default:
                    Logger.assert_(this);
                    return Integer.MAX_VALUE;
                case HALF_KM_SINCE:
                case HALF_KM_WHOLE:
                    return 500;
                case ONE_KM_SINCE:
                case ONE_KM_WHOLE:
                    return 1000;
                case FIVE_KM_SINCE:
                case FIVE_KM_WHOLE:
                    return 5000;
                case HALF_MILE_SINCE:
                case HALF_MILE_WHOLE:
                    // Mile modes convert to metres and cast to int, which drops any fraction, so
                    // every target is a whole number of metres.
                    return (int) Distance.mi_to_m(0.5);
                case ONE_MILE_SINCE:
                case ONE_MILE_WHOLE:
                    return (int) Distance.mi_to_m(1);
                case FIVE_MILE_SINCE:
                case FIVE_MILE_WHOLE:
                    return (int) Distance.mi_to_m(5);
            }
        }

        @StringRes
        public int getIntroStringId() {
            // All whole-workout modes share one intro string; each since-last distance has its
            // own.
            switch (this) {
                default:
                    Logger.assert_(this);
                    return 0;
                case HALF_KM_SINCE:
                    return R.string.announce_HALF_KM_SINCE;
                case HALF_KM_WHOLE:
                case ONE_KM_WHOLE:
                case FIVE_KM_WHOLE:
                case HALF_MILE_WHOLE:
                case ONE_MILE_WHOLE:
                case FIVE_MILE_WHOLE:
                    return R.string.announce_WHOLE;
                case ONE_KM_SINCE:
                    return R.string.announce_ONE_KM_SINCE;
                case FIVE_KM_SINCE:
                    return R.string.announce_FIVE_KM_SINCE;
                case HALF_MILE_SINCE:
                    return R.string.announce_HALF_MILE_SINCE;
                case ONE_MILE_SINCE:
                    return R.string.announce_ONE_MILE_SINCE;
                case FIVE_MILE_SINCE:
                    return R.string.announce_FIVE_MILE_SINCE;
            }
        }
    }

}
