/*
 * Drives StdMigrationManager through its lifecycle calls, onStart, onAllStarted and onStop, with
 * tasks supplied by a subclass, and records the run order in the shared RAN list. Network is
 * switched on and off through the shadow ConnectivityManager. Task results outlive a manager: a
 * second manager on the same context skips tasks that finished. That is why each test sets sTasks
 * before constructing a manager and clears RAN between phases.
 */
package com.ralrevio.support.migration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.util.Array;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationCallback;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationTaskResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Migrations run one after another in priority order: negative priorities already at start, the
 * rest once all managers have started, network tasks only online. A result is kept, so a task
 * that succeeded or gave up does not run again, while one that asked to try again does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StdMigrationManagerTest {

    /**
     * Every Task's migrate appends its key here, so the list gives the run order; setUp clears it
     * before each test.
     */
    private static final List<String> RAN = new ArrayList<>();

    /**
     * The tasks the next manager registers; read in the super constructor, hence static.
     */
    private static List<StdMigrationTask> sTasks = new ArrayList<>();

    /**
     * A task fixed at construction: its key, priority, network need, and the result it reports at
     * once through migrateComplete.
     */
    private static class Task extends StdMigrationTask {
        final String key;
        final int priority;
        final boolean network;
        final StdMigrationTaskResult result;

        Task(String key, int priority, boolean network, StdMigrationTaskResult result) {
            this.key = key;
            this.priority = priority;
            this.network = network;
            this.result = result;
        }

        @NonNull
        @Override
        protected String getKey() {
            return key;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public boolean requiresNetwork() {
            return network;
        }

        @Override
        public void migrate(@NonNull Context context, @NonNull StdMigrationCallback callback) {
            RAN.add(key);
            // The result is reported synchronously inside migrate, so one onAllStarted call runs
            // the whole queue before it returns, as the assertions right after it expect.
            migrateComplete(callback, result);
        }
    }

    private static class Manager extends StdMigrationManager {
        Manager(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void registerTasks(@NonNull Array<StdMigrationTask> tasks) {
            // Whatever the base class registers is kept, and the test tasks are added after it.
            super.registerTasks(tasks);
            tasks.addAll(sTasks);
        }
    }

    private Context context;

    @Before
    public void setUp() {
        RAN.clear();
        context = RuntimeEnvironment.getApplication();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // A null active network is how the shadow reports being offline.
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            // A connected Wi-Fi network that is available counts as online.
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        }
    }

    private static Task ok(String key, int priority, boolean network) {
        return new Task(key, priority, network, StdMigrationTaskResult.SUCCESS);
    }

    @Test
    public void tasksRunInPriorityOrderAndWaitForStartAndNetwork() {
        setOnline(false);
        // The tasks are listed out of order; priorities -1, 1, 2 and 5 set the run order, and
        // "net" needs network.
        sTasks = Arrays.<StdMigrationTask>asList(ok("late", 5, false), ok("early", -1, false),
                ok("net", 1, true), ok("mid", 2, false));
        Manager manager = new Manager(context);

        manager.onStart();
        // At onStart only the negative priority runs.
        assertEquals(Arrays.asList("early"), RAN);

        manager.onAllStarted();
        // The rest run in priority order, but "net" is skipped while offline and stays pending.
        assertEquals(Arrays.asList("early", "mid", "late"), RAN);

        setOnline(true);
        // Once online, a second onAllStarted runs only the pending "net"; the finished tasks are
        // not repeated.
        manager.onAllStarted();
        assertEquals(Arrays.asList("early", "mid", "late", "net"), RAN);
        manager.onStop();
    }

    @Test
    public void onlyTasksThatAskedToTryAgainRunAgainUntilRerun() {
        setOnline(true);
        sTasks = Arrays.<StdMigrationTask>asList(ok("a", 1, false),
                new Task("b", 2, false, StdMigrationTaskResult.FAILED_TRY_AGAIN),
                new Task("c", 3, false, StdMigrationTaskResult.FAILED_GIVE_UP));
        // The first manager runs all three once: a succeeds, b asks to try again, and c gives up.
        Manager first = new Manager(context);
        first.onStart();
        first.onAllStarted();
        first.onStop();
        assertEquals(Arrays.asList("a", "b", "c"), RAN);

        RAN.clear();
        // A new manager reads the kept results, so only b runs.
        Manager second = new Manager(context);
        second.onStart();
        second.onAllStarted();
        assertEquals(Arrays.asList("b"), RAN);

        RAN.clear();
        // The named tasks run again at once even though they succeeded or gave up. b, still marked
        // to try again, runs with them in priority order.
        second.rerunMigrationTasks("a", "c");
        assertEquals(Arrays.asList("a", "b", "c"), RAN);
        second.onStop();
    }

    @Test
    public void aTaskThatAskedToTryAgainRunsAgainAfterARestart() {
        setOnline(true);
        sTasks = Arrays.<StdMigrationTask>asList(
                new Task("again", 1, false, StdMigrationTaskResult.FAILED_TRY_AGAIN));
        Manager manager = new Manager(context);
        manager.onStart();
        manager.onAllStarted();
        manager.onStop();

        // Restarting the same manager with onStart after onStop lets a FAILED_TRY_AGAIN task run a
        // second time.
        manager.onStart();
        manager.onAllStarted();
        assertEquals(Arrays.asList("again", "again"), RAN);
        manager.onStop();
    }
}
