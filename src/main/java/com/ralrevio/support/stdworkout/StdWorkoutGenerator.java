/*
 * Creates fake workouts for testing when it receives broadcast intents. While the manager is
 * started, a listener accepts four actions. Three of them queue one or more generator tasks, each
 * given a start location, a start and end time and a step in milliseconds, plus lap, pause and
 * resume marks. The fourth recreates a database table. Tasks run one at a time: onReceive starts
 * the head of mQueue, and each task's onPostExecute removes it and starts the next, so a request
 * that arrives while anything is queued is refused.
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdsensors.StdLocation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/** Internal test class to create fake Workouts. */
public class StdWorkoutGenerator extends StdManager {

    /**
     * One minute in milliseconds. The fixed scenarios pass multiples of it to lap, pause and
     * resume, e.g. 6 * MIN = 360000.
     */
    private static final long MIN = 1 * 60 * 1000;

    @NonNull
    private static final Logger L = new Logger("StdWorkoutGenerator");

    /**
     * Pending tasks in run order, with index 0 being the running task. Non-empty means a run is in
     * progress, which onReceive uses to reject new requests.
     */
    @NonNull
    private final Array<MyStdWorkoutGeneratorTask> mQueue = new Array<>();

    public StdWorkoutGenerator(@NonNull Context ctx) {
        super(ctx);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void onStart() {
        L.i("onStart");
        // Broadcasts are handled only between onStart and onStop, since the listener is registered
        // here and released in onStop.
        mTestReceiver.start(getContext());
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void onStop() {
        L.i("onStop");
        mTestReceiver.stop();
    }

    /**
     * Generator task that advances the queue when it finishes, so queued workouts are produced one
     * after another.
     */
    @SuppressLint("StaticFieldLeak")
    private class MyStdWorkoutGeneratorTask extends StdWorkoutGeneratorTask {

        MyStdWorkoutGeneratorTask(@NonNull StdLocation startLocation,
                                  @NonNull TimeInstant startTime,
                                  @NonNull TimeInstant endTime,
                                  long deltaMs) {
            super(StdWorkoutGenerator.this.getContext(), startLocation, startTime, endTime, deltaMs);
        }

        @Override
        protected void onPostExecute(StdWorkout stdWorkout) {
            L.i("onPostExecute");

            // The finished task is always at index 0, because only the head is ever started.
            mQueue.remove(0);

            // After the removal the head, if any, is the next task. When the last task finishes
            // the null check below ends the chain, and the empty queue lets onReceive accept
            // requests again.
            MyStdWorkoutGeneratorTask myStdWorkoutGeneratorTask = mQueue.getFirst();

            if (myStdWorkoutGeneratorTask != null) {
                myStdWorkoutGeneratorTask.start();
            }
        }

        void start() {
            L.i("start");
            // The tasks still run strictly in sequence despite the pool executor, because the next
            // one is started only from onPostExecute.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        static final String PREFIX = "com.ralrevio.bolt.service.StdWorkoutGenerator.";

        static final String WO  = PREFIX + "WO";
        static final String WO1 = PREFIX + "WO1";
        static final String WO3 = PREFIX + "WO3";
        static final String CLR = PREFIX + "CLR";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(WO);
            filter.addAction(WO1);
            filter.addAction(WO3);
            filter.addAction(CLR);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            // Applies to CLR too, so the table cannot be recreated while workouts are still being
            // generated.
            if (mQueue.isNotEmpty()) {
                L.e("onReceive already in progress");
                return;
            }

            // A single start location, stamped with the current time, is shared by every task of
            // this request.
            final StdLocation startLocation =
                    new StdLocation(TimeInstant.nowMs(), 153.0F, -27.0F, 0.0);


            switch (action) {
                case WO1: {
                    TimeInstant endTime = TimeInstant.now();
                    TimeInstant startTime = endTime.subtract(TimePeriod.fromMinutes(15));

                    MyStdWorkoutGeneratorTask queueTask = new MyStdWorkoutGeneratorTask(startLocation,
                            startTime,
                            endTime,
                            2 * 1000);

                    // WO1 gives a 15-minute window ending now with a 2000 ms step, laps at 1, 2, 3
                    // and 12 minutes, and a pause at 6 minutes resumed at 11.
                    queueTask.lap(1 * MIN).lap(2 * MIN).lap(3 * MIN).pause(6 * MIN).resume(11 * MIN).lap(12 * MIN);

                    mQueue.add(queueTask);
                    mQueue.getFirst().start();
                    break;
                }
                case WO3: {
                    {
                        // WO3 queues three 15-minute windows ending two days ago, one day ago and
                        // now, so they run oldest first. B adds laps at 4 and 8 minutes and C
                        // pauses from 4 to 8 minutes.
                        TimeInstant endTimeA = TimeInstant.now().subtract(TimePeriod.fromDays(2));
                        TimeInstant startTimeA = endTimeA.subtract(TimePeriod.fromMinutes(15));
                        MyStdWorkoutGeneratorTask queueTaskA = new MyStdWorkoutGeneratorTask(startLocation,
                                startTimeA,
                                endTimeA,
                                2 * 1000);
                        mQueue.add(queueTaskA);
                    }

                    {
                        TimeInstant endTimeB = TimeInstant.now().subtract(TimePeriod.fromDays(1));
                        TimeInstant startTimeB = endTimeB.subtract(TimePeriod.fromMinutes(15));
                        MyStdWorkoutGeneratorTask queueTaskB = new MyStdWorkoutGeneratorTask(startLocation,
                                startTimeB,
                                endTimeB,
                                2 * 1000);
                        queueTaskB.lap(4 * MIN).lap(8 * MIN);
                        mQueue.add(queueTaskB);
                    }

                    {
                        TimeInstant endTimeC = TimeInstant.now();
                        TimeInstant startTimeC = endTimeC.subtract(TimePeriod.fromMinutes(15));
                        MyStdWorkoutGeneratorTask queueTaskC = new MyStdWorkoutGeneratorTask(startLocation,
                                startTimeC,
                                endTimeC,
                                2 * 1000);
                        queueTaskC.pause(4 * MIN).resume(8 * MIN);
                        mQueue.add(queueTaskC);
                    }
                    // Only the head is started here; B and C follow through onPostExecute.
                    mQueue.getFirst().start();
                    break;
                }
                case WO: {
                    // The extras default to 60000 seconds for the duration and 2 seconds for the
                    // step. For example, durationSec=900 and deltaSec=5 give a window from 15
                    // minutes ago to now with a 5000 ms step.
                    int durationSecs = intent.getIntExtra("durationSec", 60000);
                    long deltaMs = 1000 * intent.getIntExtra("deltaSec", 2);

                    List<Integer> lapSecs = extractSecondsArray(intent, "lapSecs");
                    List<Integer> pauseSecs = extractSecondsArray(intent, "pauseSecs");
                    List<Integer> resumeSecs = extractSecondsArray(intent, "resumeSecs");

                    {
                        TimeInstant endTime = TimeInstant.now();
                        TimeInstant startTime = endTime.subtract(TimePeriod.fromSeconds(durationSecs));
                        MyStdWorkoutGeneratorTask queueTask = new MyStdWorkoutGeneratorTask(startLocation,
                                startTime,
                                endTime,
                                deltaMs);
                        // All laps are applied first, then all pauses, then all resumes, each
                        // converted from seconds to milliseconds. For example, lapSecs "60,120"
                        // becomes lap(60000) then lap(120000). Pauses and resumes are read from
                        // separate lists, so matching them up is left to the sender.
                        for (Integer lapSec : lapSecs) {
                            queueTask.lap(lapSec * 1000);
                        }
                        for (Integer pauseSec : pauseSecs) {
                            queueTask.pause(pauseSec * 1000);
                        }
                        for (Integer resumeSec : resumeSecs) {
                            queueTask.resume(resumeSec * 1000);
                        }
                        mQueue.add(queueTask);
                    }
                    mQueue.getFirst().start();
                    break;
                }
                case CLR: {
                    // CLR recreates the StdPeriodDao table and does not touch the queue.
                    StdDatabase db = StdDatabaseManager.db();
                    L.w("onReceive clearing table StdPeriodDao");
                    db.recreateTable(StdPeriodDao.class);
                    break;
                }
            }
        }

        // Parses a comma-separated list of integers from a string extra. A missing or empty extra
        // gives an empty list, each piece is trimmed, and unparseable pieces are logged and
        // skipped, so "30, x,90" yields [30, 90].
        @NonNull
        private List<Integer> extractSecondsArray(@NonNull Intent intent,
                                                  @NonNull String name) {
            List<Integer> ret = new ArrayList<>();
            String rawListStr = intent.getStringExtra(name);

            if (!TextUtils.isEmpty(rawListStr)) {
                String[] split = rawListStr.trim().split(",");

                for (String s : split) {
                    try {
                        ret.add(Integer.parseInt(s.trim()));
                    } catch (NumberFormatException e) {
                        L.e("extractSecondsArray NumberFormatException", e);
                    }
                }
            }
            return ret;
        }

    };

}
