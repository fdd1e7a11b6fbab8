/*
 * Drives an offline activity download from a paired sensor's ActivityDownload capability through a
 * small state machine. A start request moves Ready to downloading summaries. The summaries are
 * filtered against recorded transfer state and against workouts already stored, the remaining
 * activities are downloaded, and a background PopulateTask writes each received activity into a
 * StdSessionWorkout before the machine returns to Ready. Listener callbacks, poll ticks, start
 * requests and task completions all become integer events handed to the current state under the ML
 * lock, and the states share one StateData of pending summaries and running tasks. The processor
 * also serves as a transfer state provider, registered with StdWorkoutTransferStateManager while
 * the sensor is connected, and it marks each populated activity COMPLETE there.
 */
package com.ralrevio.support.stdprocessors;

import static com.ralrevio.common.log.Logger.assert_;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityDownload.Activity;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityCloseReason;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityDownloadResult;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySample;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySaveState;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySummary;
import com.ralrevio.connector.capabilities.ActivityDownload.Listener;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.stdprocessors.StdActivityDownloadProcessor.Event.EventEnum;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdSessionWorkout.StdSessionWorkoutTimeProvider;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager.StdWorkoutTransferState;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager.StdWorkoutTransferStateProvider;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This StdProcessor will query the sensor for its list of activity summaries.
 * 
 * It will filter out those activities already transfered.
 * 
 * It will then start downloading the missing activities.
 */
public class StdActivityDownloadProcessor extends StdProcessor implements
        StdWorkoutTransferStateProvider {

    /**
     * Extra queries the processor makes of its parent: start() refuses to run unless the sensor is
     * paired, and the sensor name keys every StdWorkoutId built here.
     */
    public interface Parent extends StdProcessor.Parent {

        boolean isSensorPaired();

        @NonNull
        String getSensorName();

    }

    /**
     * Outcome returned by every event handler and by start(); only OK counts as success, so
     * startTransfer reports false for BUSY and for every error value.
     */
    public enum Result {

        OK,
        BUSY,
        UNEXPECTED_EVENT,
        DEVICE_TIMEOUT,
        DOWNLOAD_ERROR,
        
        ;
        
        public boolean success() {
            return this == OK;
        }
        
    }

    /**
     * Compared against stateTimeSec, which rises by one on each poll event while summaries are
     * downloading; once the count passes this limit, the machine drops back to Ready.
     */
    private static final long STATE_TIMEOUT_SUMMARIES_SEC = 30; // Download Summaries should never take this long to download

    /**
     * Same kind of limit for the activity download state; it counts poll events from that state's
     * entry, not per activity.
     */
    private static final long STATE_TIMEOUT_ACTIVITIES_SEC = 120; // Download Activities should never take this long to download

    /**
     * Summaries shorter than this many minutes are never downloaded: a 4.5 minute summary is
     * rejected, while a 5.0 minute one passes this check.
     */
    private static final double MIN_WORKOUT_DURATION_MIN = 5;
    
    @SuppressWarnings("AccessStaticViaInstance")
    @NonNull
    private final Logger L = new Logger("StdActivityDownloadProcessor");

    /**
     * The sensor capability that performs the summary and activity downloads and reports back
     * through mActivityDownloadListener.
     */
    @NonNull
    private final ActivityDownload mCap;

    /**
     * Attached when the summary download begins and detached whenever a StateReady is built from
     * existing StateData. Each download callback becomes an event for the current state; the other
     * callbacks are ignored.
     */
    @NonNull
    private final Listener mActivityDownloadListener = new Listener() {


        @Override
        public void onActivityStarted(ActivitySummary activitySummary) {
        }


        @Override
        public void onActivityEnded(TimeInstant startTime, ActivityCloseReason closeReason,
                ActivitySaveState saveState) {
        }


        @Override
        public void onGetCurrentSummary(boolean success, ActivitySummary curSummary) {
        }


        // Passes the collection as the event's single argument; the summaries state casts objs[0]
        // back to a collection.
        @Override
        public void onDownloadSummaries(@NonNull Collection<ActivitySummary> summaries) {
            L.v("onDownloadSummaries", summaries.size());
            handleEvent(Event.summaries_rcvd, summaries);
        }


        // Summary failures and activity failures both map to the same download_failed event, so
        // the states cannot tell them apart.
        @Override
        public void onDownloadSummariesFailed(ActivityDownloadResult error) {
            L.e("onDownloadSummariesFailed", error);
            handleEvent(Event.download_failed);
        }


        @Override
        public void onDownloadSummariesProgress(int progressPercent) {
            L.v("onDownloadSummariesProgress", progressPercent);
            handleEvent(Event.summaries_progress, progressPercent);
        }


        @Override
        public void onDownloadActivity(ActivitySummary activitySummary, Activity activity) {
            L.v("onDownloadActivity", activitySummary, activity);
            handleEvent(Event.activity_rcvd, activity);
        }


        // Arguments go in this order because StateDownloadingActivities reads objs[0], objs[1] and
        // objs[2] by position.
        @Override
        public void onDownloadActivityProgress(ActivitySummary activitySummary,
                int curActivityProgressPercent, int totalProgressPercent) {
            L.v("onDownloadActivityProgress", activitySummary, curActivityProgressPercent,
                    totalProgressPercent);
            handleEvent(Event.activity_progress, activitySummary, curActivityProgressPercent,
                    totalProgressPercent);
        }


        @Override
        public void onDownloadActivityFailed(@NonNull ActivitySummary activitySummary,
                @NonNull ActivityDownloadResult error) {
            L.e("onDownloadActivityFailed", activitySummary, error);
            handleEvent(Event.download_failed);
        }


        @Override
        public void onStopCurrentActivity(boolean success, ActivitySummary activitySummary) {
        }


        @Override
        public void onEraseActivities(boolean success) {
        }


        @Override
        public void onCancelDownload(boolean success) {
        }

    };

    /**
     * Holds the current state. Every read or swap of the state is synchronized on the ML instance,
     * so listener callbacks, polls and main-thread task completions each see one state at a time.
     */
    private class MustLock {
        
        @NonNull State state = new StateReady();
        
    }
    
    @NonNull private final MustLock ML = new MustLock(); 
    
    //------------------------------------------------------------------------------------------
    // Event
    //------------------------------------------------------------------------------------------

    static class Event {

        /**
         * Source-only annotation that lets lint check the int values passed as events; the
         * constants below are the only values it allows.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({activity_progress, activity_rcvd, download_failed, summaries_progress,
                summaries_rcvd, poll, user_start, populate_task_complete})
        @interface EventEnum {
        }

        static final int activity_progress = 0;
        static final int activity_rcvd = 1;
        static final int download_failed = 2;
        static final int summaries_progress = 3;
        static final int summaries_rcvd = 4;
        static final int poll = 5;
        static final int user_start = 6;
        static final int populate_task_complete = 7;

        /**
         * Gives an event's name for logging; an unknown value trips assert_ and yields an empty
         * string.
         */
        @NonNull
        static String toString(int event) {
            switch (event) {
                case activity_progress:
                    return "activity_progress";
                case activity_rcvd:
                    return "activity_rcvd";
                case download_failed:
                    return "download_failed";
                case summaries_progress:
                    return "summaries_progress";
                case summaries_rcvd:
                    return "summaries_rcvd";
                case poll:
                    return "poll";
                case user_start:
                    return "user_start";
                case populate_task_complete:
                    return "populate_task_complete";
                default:
                    assert_(event);
                    return "";
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // PopulateTask
    //------------------------------------------------------------------------------------------

    @SuppressLint("StaticFieldLeak")
    private class PopulateTask extends AsyncTask<Activity, Void, Void> {

        /**
         * Kept so that setTransferComplete can find the summary start time after the task
         * finishes, and so the task can be removed from StateData by identity.
         */
        @NonNull
        final Activity activity;
        
        PopulateTask(@NonNull Activity activity) {
            this.activity = activity;
        }
        
        /**
         * Runs off the main thread and turns one downloaded activity into a saved workout; an
         * activity with no samples is logged and nothing is saved.
         */
        @Override
        protected Void doInBackground(@NonNull Activity... params) {

            // This is the same activity passed to the constructor, because the caller runs
            // execute(activity).
            Activity activity = params[0];

            if (activity == null) {
                L.e("PopulateTask doInBackground no activity");
            } else {
                List<ActivitySample> activitySamples = activity.getActivitySamples();
                if (activitySamples.isEmpty()) {
                    L.e("PopulateTask doInBackground no samples", activity);
                } else {
                    ActivitySummary summary = activity.getActivitySummary();
                    ActivityType activityType = summary.getActivityType();
                    // Maps the summary's activity type to the numeric sport code that
                    // StdSessionWorkout takes; both running types share one code, and any type not
                    // listed gets the generic code.
                    int sportCode;
                    switch (activityType) {
                        case CYCLING:
                            sportCode = 0;
                            break;
                        case RUNNING:
                        case RUNNING_FILTERED:
                            sportCode = 1;
                            break;
                        case SWIMMING:
                            sportCode = 24;
                            break;
                        case INDOOR_CYCLING:
                            sportCode = 12;
                            break;
                        default:
                            sportCode = 47; // generic
                            break;
                    }
                    
                    long startTimeMs = summary.getStartTime().asMs();
                    // Shared with the time provider below, so the workout treats the current
                    // sample's timestamp as now rather than the wall clock; it starts at the
                    // summary start time for anything read before the first sample.
                    final AtomicLong absTimeMs = new AtomicLong(startTimeMs);
                    StdDatabase database = StdDatabaseManager.db();
                    File fitFolder = StdFileManager.get().getFitFolder();

                    // Without a folder for the workout file nothing can be saved, so the
                    // background task fails with an AssertionError.
                    if (fitFolder == null) throw new AssertionError("FS error");
                    
                    StdSessionWorkout.Parent parent = StdCfgManager.get().getStdSessionWorkoutParent();
                    StdSessionWorkout workout = new StdSessionWorkout(parent, startTimeMs, sportCode, null, fitFolder, null);
                    
                    workout.setWorkoutName(getContext().getString(R.string.TICKRX_OFFLINE_WORKOUT));
                    
                    workout.setTimeNowProvider(new StdSessionWorkoutTimeProvider() {
                        
                        @Override
                        public long getTimeMs() {
                            return absTimeMs.get();
                        }
                        
                    });
                    
                    // Replays the samples in list order: it moves the clock to the sample time,
                    // records the heart rate instant, then polls the workout at that time, so the
                    // workout advances as if the samples arrived live.
                    for (ActivitySample sample : activitySamples) {
                        long sampleTimeMs = sample.getTimeMs();
                        absTimeMs.set(sampleTimeMs);
                        double heartrateBpm = sample.getHeartrateBpm() / 60.0;
                        workout.addInstant(0, CruxDataType.HEARTRATE, sampleTimeMs, heartrateBpm);
                        workout.onPoll(absTimeMs.get());
                    }
                    
                    // Ends and saves the workout once all samples are added; the true flag is
                    // passed straight to liveEndWorkout.
                    workout.liveEndWorkout(database.getContext(), true);
                } 
            }
            
            return null;
        }
        
        /**
         * As an AsyncTask callback this runs on the main thread after doInBackground, even when
         * nothing was saved, so every task still reports completion and is removed from StateData.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            StdActivityDownloadProcessor.this.handleEvent(Event.populate_task_complete, this);
        }
    }
    
    //------------------------------------------------------------------------------------------
    // State
    //------------------------------------------------------------------------------------------
    
    private class StateData {
        /**
         * Tasks started but not yet completed; StatePopulating returns to Ready when this set
         * becomes empty.
         */
        @NonNull final Set<PopulateTask> populateTasks = new HashSet<>();
        /**
         * Summaries that passed canDownloadActivity, filled in StateDownloadingSummaries and
         * handed as a whole list to downloadActivities.
         */
        @NonNull final List<ActivitySummary> summariesToDownload = new ArrayList<>();
    }
    
    /**
     * Base of the state machine. Each subclass answers every event with a Result and may call
     * setState to replace itself; the progress getters return -1 unless a state overrides them.
     */
    private abstract class State {

        @NonNull
        Result unexpected(@EventEnum int event) {
            L.e("Unexpected event", Event.toString(event));
            return Result.UNEXPECTED_EVENT;
        }

        /**
         * Passed to each new state's constructor, so the tasks and summaries survive transitions
         * between the download states.
         */
        @NonNull protected final StateData stateData;
        
        /**
         * Handles an event in this state.
         * 
         * @return {@link Result}.OK if successful
         */
        @NonNull
        abstract Result handleEvent(@EventEnum final int event, @NonNull final Object... objs);

        public abstract boolean isTransferInProgress();

        @NonNull
        @Override
        abstract public String toString();

        public int getSummariesProgress() {
            return -1;
        }
        
        public int getActivitiesTotalProgress() {
            return -1;
        }
        
        public State(@NonNull StateData stateData) {
            this.stateData = stateData;
        }
        
        /**
         * Poll events seen since this state object was created; each new state starts again at
         * zero, which is what resets the timeouts.
         */
        int stateTimeSec = 0;
        
    }

    /** Can start transfering activities */
    private class StateReady extends State {
        
        /**
         * Initial state, with empty StateData and no listener attached.
         */
        StateReady() {
            super(new StateData());
        }
        
        /**
         * Used for every return to Ready. The passed data is set aside for a fresh StateData, and
         * the listener is detached so that later capability callbacks no longer reach the machine.
         */
        StateReady(@NonNull StateData stateData) {
            super(new StateData());
            L.v("removing ActivityDownload listener");
            mCap.removeListener(mActivityDownloadListener);
        }
        
        @NonNull
        @Override
        Result handleEvent(@EventEnum final int event, @NonNull final Object... objs) {
            L.v("<<", event);
            switch (event) {
                case Event.activity_progress:
                case Event.activity_rcvd:
                case Event.download_failed:
                case Event.summaries_progress:
                case Event.summaries_rcvd:
                case Event.populate_task_complete:
                    return unexpected(event);
                case Event.poll:
                    return Result.OK;
                // The summary request is sent from the next state's constructor, so creating that
                // state is the step that contacts the sensor.
                case Event.user_start:
                    // Request activity summaries
                    State next = new StateDownloadingSummaries(stateData);
                    // The constructor moves to Ready itself when the request fails.
                    if (ML.state == this) setState(next);
                    return Result.OK;
                // Any value outside the declared events is asserted and answered with
                // UNEXPECTED_EVENT.
                default:
                    assert_(Event.toString(event));
                    return Result.UNEXPECTED_EVENT;
            }
        }
        
        @Override
        public boolean isTransferInProgress() {
            return false;
        }
        
        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }
    }

    /** The activity summaries are being downloaded (quick) */
    private class StateDownloadingSummaries extends State {
        
        /**
         * Last summary progress percent. It stays -1 until the first progress event, which keeps
         * isTransferInProgress false until then.
         */
        int percent = -1;
        
        /**
         * Attaches the listener before calling downloadSummaries so no callback is missed; if the
         * call fails at once, the constructor itself switches to Ready.
         */
        StateDownloadingSummaries(@NonNull StateData stateData) {
            super(stateData);
            mCap.addListener(mActivityDownloadListener);
            ActivityDownloadResult downloadResult = mCap.downloadSummaries();
            if (!downloadResult.success()) {
                L.e("downloadSummaries returned", downloadResult);
                setState(new StateReady(stateData));
            }
        }
        
        @NonNull
        @Override
        Result handleEvent(@EventEnum final int event, @NonNull final Object... objs) {
            if (event != Event.summaries_progress) L.v("<<", event);
            switch (event) {
                case Event.activity_progress:
                case Event.activity_rcvd:
                    return unexpected(event);
                case Event.poll:
                    // This state leaves for Ready on the 31st poll event that arrives without
                    // summaries.
                    ++stateTimeSec;
                    if (stateTimeSec > STATE_TIMEOUT_SUMMARIES_SEC) {
                        L.e("timeout", stateTimeSec, "sec");
                        setState(new StateReady(stateData));
                    } 
                    return Result.OK;
                case Event.user_start:
                    // A start request during a transfer is turned away without changing the state.
                    return Result.BUSY;
                case Event.download_failed:
                    L.e("failure during download summaries");
                    setState(new StateReady(stateData));
                    return Result.DOWNLOAD_ERROR;
                case Event.summaries_progress:
                    percent = (Integer)objs[0];
                    return Result.OK;
                case Event.summaries_rcvd:
                    @SuppressWarnings("unchecked")
                    Collection<ActivitySummary> summaries = (Collection<ActivitySummary>)objs[0];

                    // Each summary is checked against its length, its recorded transfer state and
                    // the stored workouts; only the summaries that pass are queued.
                    for (ActivitySummary summary : summaries) {
                        if (canDownloadActivity(summary)) {
                            L.v("can download", summary);
                            stateData.summariesToDownload.add(summary);
                        } else {
                            L.v("cannot download", summary);
                        }
                    }
                    
                    // Example: of three summaries, two are too short and one overlaps a stored
                    // workout, so the list stays empty and the machine returns to Ready without
                    // contacting the sensor again.
                    if (stateData.summariesToDownload.isEmpty()) {
                        L.v("nothing to download, database is up to date");
                        setState(new StateReady(stateData));
                    } else {
                        L.v("need to download", stateData.summariesToDownload.size(), "workouts from device");
                        // Constructing the next state sends the download request for the whole
                        // queued list.
                        State next = new StateDownloadingActivities(stateData);
                        // The constructor moves to Ready itself when the request fails.
                        if (ML.state == this) setState(next);
                    }

                    return Result.OK;
                case Event.populate_task_complete:
                    return unexpected(event);
                default:
                    assert_(event);
                    return Result.UNEXPECTED_EVENT;
            }
        }

        @Override
        public int getSummariesProgress() {
            return percent;
        }
        
        @Override
        public boolean isTransferInProgress() {
            return percent != -1;
        }
        
        @NonNull
        @Override
        public String toString() {
            return "DownloadingSummaries";
        }
    }

    /** The activities are being downloaded and process (slow) */
    private class StateDownloadingActivities extends State {

        /**
         * Progress of the current activity and of the whole download, -1 until the first progress
         * event; only the total is exposed.
         */
        private int currentActivityProgressPercent = -1;
        private int totalProgressPercent = -1;

        /**
         * The listener attached in the summaries state stays attached, so activity callbacks reach
         * this state; a failed request sends the machine straight back to Ready.
         */
        StateDownloadingActivities(@NonNull StateData stateData) {
            super(stateData);
            
            ActivityDownloadResult result = mCap.downloadActivities(stateData.summariesToDownload);
            if (!result.success()) {
                L.e("downloadActivities returned", result);
                setState(new StateReady(stateData));
            }
        }

        @Override
        public int getActivitiesTotalProgress() {
            return totalProgressPercent;
        }

        @Override
        public boolean isTransferInProgress() {
            return totalProgressPercent != -1;
        }

        @NonNull
        @Override
        Result handleEvent(@EventEnum final int event, @NonNull final Object... objs) {
            if (event != Event.activity_progress) L.v("<<", event);
            switch (event) {
                // The summary in objs[0] is not used; only the two percentages are stored.
                case Event.activity_progress:
                    ActivitySummary activitySummary = (ActivitySummary)objs[0];
                    currentActivityProgressPercent = (Integer)objs[1];
                    totalProgressPercent = (Integer)objs[2];
                    
                    return Result.OK;
                case Event.activity_rcvd:
                    Activity activity = (Activity)objs[0];
                    
                    // Populate the database with the activity - in a background task
                    PopulateTask populateTask = new PopulateTask(activity);
                    // Added to the set before execute, so the completion event can always find and
                    // remove it.
                    stateData.populateTasks.add(populateTask);
                    populateTask.execute(activity);
                    
                    // After each activity the capability is asked whether more are pending; once
                    // it reports none, the machine waits in StatePopulating for the tasks still
                    // running.
                    if (mCap.isDownloading()) {
                        L.v("more downloading required");
                        
                    } else { // No more activities to download, wait for the populate tasks to finish
                        L.v("downloading done"); 
                        setState(new StatePopulating(stateData));
                    }
                    
                    return Result.OK;
                case Event.poll:
                    // The count runs from entry to this state, and neither progress events nor
                    // received activities reset it.
                    ++stateTimeSec;
                    if (stateTimeSec > STATE_TIMEOUT_ACTIVITIES_SEC) {
                        L.e("timeout", stateTimeSec, "sec");
                        setState(new StateReady(stateData));
                    } 
                    
                    return Result.OK;
                case Event.download_failed:
                    L.e("failure during download activities");
                    setState(new StateReady(stateData));
                    return Result.DOWNLOAD_ERROR;
                case Event.summaries_progress:
                case Event.summaries_rcvd:
                    return unexpected(event);
                case Event.user_start:
                    return Result.BUSY;
                case Event.populate_task_complete:
                    // A task can finish while other activities are still downloading; it is
                    // removed and its workout marked complete here, and this state stays as it is.
                    PopulateTask aPopulateTask = (PopulateTask)objs[0];
                    stateData.populateTasks.remove(aPopulateTask);
                    setTransferComplete(aPopulateTask);
                    
                    return Result.OK;
                default:
                    assert_(Event.toString(event));
                    return Result.UNEXPECTED_EVENT;
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "DownloadingActivities";
        }
    }

    /** Activities have been downloaded - populating StdDatabase with workout */
    private class StatePopulating extends State {
        
        /**
         * Entered once downloading is done; it starts no download of its own and only waits for
         * populate_task_complete events.
         */
        public StatePopulating(@NonNull StateData stateData) {
            super(stateData);
        }

        @NonNull
        @Override
        Result handleEvent(@EventEnum final int event, @NonNull final Object... objs) {
            switch (event) {
                case Event.activity_progress:
                case Event.activity_rcvd:
                case Event.download_failed:
                case Event.summaries_progress:
                case Event.summaries_rcvd:
                    return unexpected(event);
                case Event.poll:
                    return Result.OK;
                case Event.populate_task_complete:
                    PopulateTask populateTask = (PopulateTask)objs[0];
                    stateData.populateTasks.remove(populateTask);
                    setTransferComplete(populateTask);
                    // Example: with two tasks outstanding, the first completion leaves one in the
                    // set, and the second empties it and returns the machine to Ready.
                    if (stateData.populateTasks.isEmpty()) {
                        setState(new StateReady(stateData));
                    } 
                    return Result.OK;
                case Event.user_start:
                    return Result.BUSY;
                default:
                    assert_(Event.toString(event));
                    return Result.UNEXPECTED_EVENT;
            }
        }

        /**
         * Downloading is finished in this state, so total progress reads as 100 while the workouts
         * are still being saved.
         */
        @Override
        public int getActivitiesTotalProgress() {
            return 100;
        }

        /**
         * Always true here, so a provider query does not report the transfer finished before the
         * workouts are saved.
         */
        @Override
        public boolean isTransferInProgress() {
            return true;
        }
        
        @NonNull
        @Override
        public String toString() {
            return "Populating";
        }
    }



    //------------------------------------------------------------------------------------------
    // StdActivityDownloadProcessor
    //------------------------------------------------------------------------------------------

    public StdActivityDownloadProcessor(@NonNull Parent parent, @NonNull ActivityDownload cap) {
        // Registers as a provider and tries an immediate start; start only goes ahead if the
        // parent reports the sensor as paired.
        super(parent);
        this.mCap = cap;
        
        StdWorkoutTransferStateManager.get().registerProvider(this);
        start();
    }

    /**
     * Both progress getters read whatever state is current and return -1 from states that do not
     * track that figure.
     */
    public int getActivitiesTotalProgress() {
        synchronized (ML) {
            return ML.state.getActivitiesTotalProgress();
        }
    }

    public int getSummariesProgress() {
        synchronized (ML) {
            return ML.state.getSummariesProgress();
        }
    }

    /**
     * The workout id is ignored; every id gets the same sensor-wide figure.
     */
    @Override
    public int getTransferProgress(@NonNull StdWorkoutId stdWorkoutId) {
        synchronized (ML) {
            return ML.state.getActivitiesTotalProgress(); // this is for the whole sensor
        }
    }

    @Override
    public boolean isTransferInProgress() {
        synchronized (ML) {
            return ML.state.isTransferInProgress();
        }
    }

    /**
     * Registration follows the connection: only a connected sensor stays registered, and each
     * reconnect also issues a new start, which a state already transferring answers with BUSY.
     */
    @Override
    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);
        
        StdWorkoutTransferStateManager manager = StdWorkoutTransferStateManager.get();
        
        switch (connectionState) {
            case DISCONNECTED:
                manager.unregisterProvider(this);
                break;
            case CONNECTED:
                manager.registerProvider(this);
                start();
                break;
            case CONNECTING:
            case DISCONNECTING:
                manager.unregisterProvider(this);
                break;
        }
    }

    /**
     * Poll ticks drive the timeouts of the two download states; Ready and Populating accept them
     * without change.
     */
    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        handleEvent(Event.poll);
    }
    
    /**
     * Retrying a single workout is not offered; the request is only logged.
     */
    @Override
    public void retryTransfer(@NonNull StdWorkoutId stdWorkoutId) {
        L.e("retryTransfer not supported", stdWorkoutId);
    }
    
    /**
     * Sends user_start to the current state: Ready answers OK and begins the summary download, the
     * other states answer BUSY, and an unpaired sensor yields UNEXPECTED_EVENT without touching
     * the state.
     */
    @NonNull
    public Result start() {
        if (getParent().isSensorPaired()) {
            L.v("start");
            
            return handleEvent(Event.user_start);
        } else {
            L.e("start Sensor is not paired");
            return Result.UNEXPECTED_EVENT;
        }
        
    }
    
    @Override
    public boolean startTransfer() {
        return start().success();
    }

    /**
     * This processor publishes no live values, so every definition yields null.
     */
    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        return null;
    }
    
    //------------------------------------------------------------------------------------------
    // Internal
    //------------------------------------------------------------------------------------------

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /** @return true if needs to be downloaded */
    private boolean canDownloadActivity(@NonNull ActivitySummary summary) {
        // Decides whether a summary should be downloaded. It is rejected if it is too short, if
        // its transfer state is already COMPLETE, or if it overlaps a stored workout returned for
        // the span from the midnight before its start to the midnight after.
        TimeInstant startTime = summary.getStartTime();
        TimePeriod duration = summary.getDuration();
        
        if (duration.asMinutes() < MIN_WORKOUT_DURATION_MIN) {
            L.w("canDownloadActivity too short", summary);
            return false;
        }

        long summaryStartTimeMs = summary.getStartTime().asMs();
        StdWorkoutId stdWorkoutId = getStdWorkoutId(summaryStartTimeMs);
        StdWorkoutTransferState transferState = StdWorkoutTransferStateManager.get().getTransferState(stdWorkoutId);
        if (transferState == StdWorkoutTransferState.COMPLETE) {
            L.w("canDownloadActivity already downloaded previously", summary);
            return false;
        }

        long summaryEndTimeMs = summaryStartTimeMs + duration.asMilliseconds();
        
        TimeInstant previousMidnight = startTime.getPreviousMidnight();
        TimeInstant nextMidnight = startTime.getNextMidnight();

        // Candidate workouts come from the stored periods queried between the midnight before and
        // the midnight after the summary start; each is compared in turn.
        for (StdPeriodDao workout : StdPeriodDao.queryWorkoutsBetween(previousMidnight.asMs(), nextMidnight.asMs(), true)) {
            long workoutStartTimeMs = workout.getStartTimeMs();
            long workoutEndTimeMs = workoutStartTimeMs + workout.getTotalDurationMs();
            
                        // <start> <end>
            if (summaryStartTimeMs < workoutStartTimeMs && summaryEndTimeMs < workoutStartTimeMs) {
                // Example: a summary from 10:00 to 10:30 against a workout from 11:00 to 12:00
                // lies wholly before it, so this pair is skipped.
                continue; // no overlap
            }
            
                        //  <start> <end>
            if (summaryStartTimeMs < workoutStartTimeMs && summaryEndTimeMs > workoutStartTimeMs) {
                // Example: a summary from 10:00 to 11:30 against a workout from 11:00 to 12:00
                // starts earlier and ends after the workout starts, so it is rejected here.
                L.w("canDownloadActivity", summary, "overlap #1 with", workout);
                return false; // overlap
            }
            
              // <start> <end>
            if (summaryStartTimeMs == workoutStartTimeMs) {
                // Equal start times count as the same workout, whatever the durations.
                L.w("canDownloadActivity", summary, "same start time as", workout);
                return false; // overlap
            }

                //  <------>
            if (summaryStartTimeMs > workoutStartTimeMs && summaryEndTimeMs < workoutEndTimeMs) {
                // A summary lying strictly inside a workout, such as 11:10 to 11:40 within 11:00
                // to 12:00.
                L.w("canDownloadActivity", summary, "overlap #2 with", workout);
                return false; //overlap
            }

               //    <------->
            if (summaryStartTimeMs < workoutStartTimeMs && summaryEndTimeMs > workoutEndTimeMs) {
                // A summary enclosing the whole workout, such as 10:30 to 12:30 around 11:00 to
                // 12:00.
                L.w("canDownloadActivity", summary, "overlap #3 with", workout);
                return false; // overlap
            }

                 //   <------>
            if (summaryStartTimeMs < workoutEndTimeMs && summaryEndTimeMs > workoutEndTimeMs) {
                // A summary starting inside the workout and running past its end, such as 11:30 to
                // 12:30 against 11:00 to 12:00.
                L.w("canDownloadActivity", summary, "overlap #4 with", workout);
                return false; // overlap
            }
            
                    //  <------>
            if (summaryStartTimeMs > workoutEndTimeMs && summaryEndTimeMs > workoutEndTimeMs) {
                // A summary wholly after the workout, such as 12:30 to 13:00 against 11:00 to
                // 12:00.
                continue; // no overlap
            }
                    
            // Pairs matching none of the checks, such as a summary ending exactly when a workout
            // starts, are logged and then treated as not overlapping.
            L.e("canDownloadActivity unexpected comparison", summary, workout);

        }

        // Reached only when no stored workout in the window blocked the summary.
        return true;
    }

    /**
     * Marks the workout built from this task's activity as COMPLETE and transferred, keyed by
     * sensor name and summary start time, so a later summary scan rejects it at the transfer state
     * check.
     */
    private void setTransferComplete(@NonNull PopulateTask populateTask) {
        long startTimeMs = populateTask.activity.getActivitySummary().getStartTime().asMs();
        StdWorkoutId stdWorkoutId = getStdWorkoutId(startTimeMs);
        StdWorkoutTransferStateManager transferState = StdWorkoutTransferStateManager.get();

        transferState.setTransferState(stdWorkoutId, StdWorkoutTransferState.COMPLETE);
        transferState.setTransferComplete(stdWorkoutId, true);
    }

    @NonNull
    private StdWorkoutId getStdWorkoutId(long totalStartTimeMs) {
        String sensorName = getParent().getSensorName();
        // Truncates to whole seconds, so start times of 1,500 ms and 1,999 ms both give second 1
        // and therefore the same id.
        int totalStartTimeSec = (int) (totalStartTimeMs/1000);
        
        return new StdWorkoutId(sensorName, totalStartTimeSec);
    }

    /**
     * Single entry point for all events. ML is held while the state handles the event, and because
     * the lock is reentrant, setState calls made inside the handler or inside a state constructor
     * stay within the same locked step.
     */
    @NonNull
    private Result handleEvent(@EventEnum final int event, @NonNull final Object... objs) {
        synchronized (ML) {
            return ML.state.handleEvent(event, objs);
        }
    }

    /**
     * Replaces the current state and renames the logger prefix after it; it always returns true.
     */
    private boolean setState(@NonNull State state) {
        synchronized (ML) {
            L.v("setState", ML.state, "to", state);
            ML.state = state;
            L.setPrefix(state.toString());
            return true;
        }
    }

    /**
     * The cast holds because the constructor only accepts this class's Parent.
     */
    @NonNull
    @Override
    protected Parent getParent() {
        return (Parent)super.getParent();
    }

    @NonNull
    @Override
    public String toString() {
        return "StdActivityDownloadProcessor";
    }
    
}
