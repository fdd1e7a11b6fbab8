/*
 * Runs registered one-off migration tasks in priority order, one at a time, and stores each task's
 * outcome in preferences so that finished or abandoned tasks are not run again. Subclasses fill
 * the list through registerTasks. initMigration loads the list, drops tasks whose stored result is
 * SUCCESS or FAILED_GIVE_UP, and sorts the rest by ascending priority. checkStartMigration begins
 * a chain in which checkStartNextMigrationTask picks the first runnable task, and that task's
 * completion callback stores the result and picks the next one. All list and flag state lives in
 * ML and is touched only under its lock; onStart, onAllStarted, a network reconnect and the test
 * broadcasts all restart the chain.
 */
package com.ralrevio.support.migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.intents.NetworkIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.app.StdAnalyticsManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * This manager is responsible for running one-off code changes to bring the current data up to
 * the current code expectations.
 */
public class StdMigrationManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("StdMigrationManager");

    @SuppressLint("StaticFieldLeak")
    private static StdMigrationManager sInstance;

    /**
     * Completion hook passed to each task's migrate. The manager's implementation removes the
     * task, stores the result code under the task key and moves on to the next task, so a task
     * that never calls it leaves the chain marked running.
     */
    public interface StdMigrationCallback {
        void onComplete(@NonNull StdMigrationTask task, @NonNull StdMigrationTaskResult result);
    }

    /**
     * Outcome of one task run. SUCCESS and FAILED_GIVE_UP are final and keep the task from being
     * loaded again. FAILED_TRY_AGAIN only takes the task out of the current chain, so the next
     * initMigration loads it again.
     */
    public enum StdMigrationTaskResult {
        SUCCESS(0),
        FAILED_TRY_AGAIN(1),
        FAILED_GIVE_UP(2);

        @NonNull
        public static final StdMigrationTaskResult[] VALUES = values();

        /**
         * This integer is written to preferences under the task key and outlives the process, so
         * each constant's code must stay the same.
         */
        private final int code;

        StdMigrationTaskResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case SUCCESS:
                    return "SUCCESS";
                case FAILED_TRY_AGAIN:
                    return "FAILED_TRY_AGAIN";
                case FAILED_GIVE_UP:
                    return "FAILED_GIVE_UP";
            }
            // Reached only if a constant is added without a matching case above.
            Logger.assert_(this);
            return "?";
        }

        @Nullable
        public static StdMigrationTaskResult fromCode(int code) {
            // Scans the three constants in turn. Any unknown code, such as the -1 default read for
            // a task that has never run, gives null, and the task then counts as pending.
            for (StdMigrationTaskResult r : VALUES) {
                if (r.code == code) {
                    return r;
                }
            }
            return null;
        }
    }

    /**
     * Fetches the instance from StdApp once and caches it in the static field; the method is
     * synchronized so that concurrent first calls get the same instance.
     */
    public static synchronized @NonNull StdMigrationManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdMigrationManager.class);
        }
        return sInstance;
    }

    /**
     * One preference store is shared by all tasks and holds one int result code per task key.
     */
    private static @NonNull Prefs getPrefs(@NonNull Context context) {
        return new Prefs(context, "StdMigrationManager");
    }

    /**
     * State guarded by synchronizing on the ML instance: the pending tasks, whether onAllStarted
     * has been seen since the last start, and whether a chain is currently stepping through tasks.
     */
    private static final class MustLock {
        @NonNull
        final Array<StdMigrationTask> tasks = new Array<>();
        /**
         * While this is false, only tasks with negative priority may run.
         */
        boolean allStarted;
        /**
         * Set when a chain starts and cleared when no runnable task is left. It stops a second
         * chain from starting while one is waiting on a task callback.
         */
        boolean running;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    protected final @NonNull Prefs mPrefs;

    public StdMigrationManager(@NonNull Context context) {
        super(context);
        mPrefs = getPrefs(context);
        // The list is built at construction and built again in onStart.
        initMigration();
    }

    public boolean isRunning() {
        synchronized (ML) {
            return ML.running;
        }
    }

    @Override
    public void onAllStarted() {
        L.i("onAllStarted");
        super.onAllStarted();
        synchronized (ML) {
            // Opening the gate lets tasks with priority 0 or higher run. checkStartMigration
            // starts a chain unless one is already running.
            ML.allStarted = true;
            checkStartMigration();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
        L.i("onStart");

        Context context = getContext();

        mNetworkIntentListener.start(context);
        mTestReceiver.start(context);

        // Rebuilding here reloads FAILED_TRY_AGAIN tasks and the tasks cleared by onStop.
        // allStarted is still false at this point, so only negative-priority tasks can run now.
        initMigration();
        checkStartMigration();

        // Negative-priority tasks are expected to call their callback before migrate returns, so
        // the chain should already have ended here. If running is still set, such a task left work
        // pending.
        if (isRunning()) { // Application design assert
            Logger.assert_("A task with negative priority has started an async task");
        }
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
        L.i("onStop");
        mNetworkIntentListener.stop();
        mTestReceiver.stop();
        // Reset so that the next onStart reloads everything. A callback arriving after this still
        // stores its result, then finds an empty list and ends the chain.
        synchronized (ML) {
            ML.allStarted = false;
            ML.running = false;
            ML.tasks.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MIGRATION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void checkStartMigration() {
        synchronized (ML) {
            if (ML.running) {
                L.i("checkStartMigration already running");
                return;
            }

            // Marks the chain running before the first step, so reentrant calls, including
            // synchronous task callbacks, see it. The flag is cleared only in
            // checkStartNextMigrationTask when nothing can run.
            ML.running = true;
            checkStartNextMigrationTask(null, null);
        }
    }

    private void checkStartNextMigrationTask(@Nullable StdMigrationTask task,
                                             @Nullable StdMigrationTaskResult result) {
        L.i("checkStartNextMigrationTask", task, result);
        synchronized (ML) {
            // task is null on the first step of a chain; otherwise it is the task that just
            // finished. It always leaves the in-memory list, and the stored code decides whether
            // initMigration loads it again.
            if (task != null) {
                ML.tasks.remove(task);
                mPrefs.putInt(task.getKey(), result.getCode());
            }

            Context context = getContext();
            boolean isOnline = NetworkChecker.isNetworkAvailable(context);

            StdMigrationTask nextTask = null;
            // Takes the first task in sorted order that may run now, and skipped tasks stay in the
            // list. For example, with priorities -1, 101 and 102 before onAllStarted, only the -1
            // task is eligible; after it completes, the others are skipped and the chain ends with
            // 2 remaining.
            for (StdMigrationTask t : ML.tasks) {
                if (!ML.allStarted && (t.getPriority() >= 0)) {
                    L.i("checkStartNextMigrationTask skipping (priority)", t);
                    continue;
                }
                if (t.requiresNetwork() && !isOnline) {
                    L.i("checkStartNextMigrationTask skipping (network)", t);
                    continue;
                }
                nextTask = t;
                break;
            }

            // Ending here clears running, so the next trigger, such as a reconnect or
            // onAllStarted, starts a fresh chain over the remaining tasks.
            if (nextTask == null) {
                final int tasksRemaining = ML.tasks.size();
                L.i("checkStartNextMigrationTask no task can be run", tasksRemaining, "tasks remaining");
                ML.running = false;

                onMigrationComplete(tasksRemaining);
                return;
            }

            L.i(">> StdMigrationTask migrate in checkStartNextMigrationTask", nextTask);
            // The callback may run later on another thread or synchronously inside migrate. Either
            // way it re-enters under the ML lock, which Java allows on the same thread, and it
            // steps to the next task before the analytics event is reported.
            nextTask.migrate(context, new StdMigrationCallback() {
                @Override
                public void onComplete(@NonNull StdMigrationTask task,
                                       @NonNull StdMigrationTaskResult result) {
                    L.i("<< StdMigrationTask migrate onComplete in checkStartNextMigrationTask", task);
                    checkStartNextMigrationTask(task, result);
                    StdAnalyticsManager.reportEvent("StdMigrationManager", task.getKey(), result.toString());
                }
            });

            // Called after migrate returns, so when tasks complete synchronously, this hook for a
            // task fires after later tasks in the chain have already run.
            onMigrationTaskStarted(nextTask);
        }
    }

    /**
     * Hook for subclasses, called under the ML lock with the number of tasks still pending; 0
     * means every loaded task finished.
     */
    protected void onMigrationComplete(int tasksRemaining) {
    }

    protected void onMigrationTaskStarted(@NonNull StdMigrationTask task) {
    }

    private void initMigration() {
        synchronized (ML) {
            // Starts from an empty list so that repeated calls do not add duplicates of the
            // registered tasks.
            ML.tasks.clear();
            registerTasks(ML.tasks);

            Iterator<StdMigrationTask> iter = ML.tasks.iterator();
            while (iter.hasNext()) {
                StdMigrationTask task = iter.next();
                // A missing key reads as -1, which fromCode maps to null, so the task stays; a
                // task with FAILED_TRY_AGAIN also stays.
                StdMigrationTaskResult result = StdMigrationTaskResult.fromCode(mPrefs.getInt(task.getKey(), -1));
                if (result != null) {
                    L.i("initMigration", task, result);
                    switch (result) {
                        case SUCCESS:
                        case FAILED_GIVE_UP:
                            iter.remove();
                            break;
                    }
                }
            }

            // Sorts by ascending priority: for example 103, 101, 102 become 101, 102, 103, and
            // negative priorities come first.
            ML.tasks.sortKeepDups(new Comparator<StdMigrationTask>() {
                @Override
                public int compare(@NonNull StdMigrationTask lhs, @NonNull StdMigrationTask rhs) {
                    return lhs.getPriority() - rhs.getPriority();
                }
            });
        }
    }

    /**
     * Subclasses add their tasks here. It runs on every initMigration, including the call in the
     * constructor.
     */
    protected void registerTasks(@NonNull Array<StdMigrationTask> tasks) {

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // RE-RUN
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void rerunCloudMigration() {
        // Clears the stored results of the two listed keys, so those tasks run again if they are
        // registered.
        rerunMigrationTasks("StdMigrationTask_Parse3_ShareSiteStatus",
                "StdMigrationTask_Parse4_Routes");
    }

    /**
     * Removing a key makes its task pending again. If a chain is already running,
     * checkStartMigration returns early, and that chain picks from the rebuilt list on its next
     * step.
     */
    public void rerunMigrationTasks(@NonNull String... keys) {
        for (String key : keys) {
            mPrefs.remove(key);
        }
        initMigration();
        checkStartMigration();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // NETWORK INTENTS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final NetworkIntentListener mNetworkIntentListener = new NetworkIntentListener() {
        // Network tasks are skipped and left pending while offline, so a reconnect restarts the
        // chain to pick them up.
        @Override
        protected void onNetworkConnected() {
            L.i("<< NetworkIntentListener onNetworkConnected");
            checkStartMigration();
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // TEST
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Every broadcast action accepted by this receiver is built from this prefix.
        @NonNull
        private static final String PREFIX = "com.ralrevio.support.migration.StdMigrationManager.";

        private static final String MIGRATE_ALL = PREFIX + "MIGRATE_ALL";
        private static final String CLEAR_PARSE_USER_ID = PREFIX + "CLEAR_PARSE_USER_ID";
        private static final String RERUN = PREFIX + "RERUN";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case MIGRATE_ALL:
                    // Refused while a chain is running. Otherwise it wipes every stored result, so
                    // every registered task becomes pending and runs again.
                    if (isRunning()) {
                        L.e("onReceive cannot MIGRATE_ALL, busy");
                        return;
                    }
                    mPrefs.clearAll();
                    initMigration();
                    checkStartMigration();
                    break;
                case RERUN:
                    // The string extra named key is the task key whose stored result is cleared.
                    String key = intent.getStringExtra("key");
                    if (key == null) {
                        L.e("onReceive invalid key");
                        return;
                    }
                    rerunMigrationTasks(key);
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(MIGRATE_ALL);
            filter.addAction(CLEAR_PARSE_USER_ID);
            filter.addAction(RERUN);
        }
    };
}
