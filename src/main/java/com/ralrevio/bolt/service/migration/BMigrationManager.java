/*
 * Extends the shared migration manager with this app's own tasks and ties a Wi-Fi wake lock to
 * their run. registerTasks appends the app's tasks after whatever the base class registers. When a
 * task that needs the network starts while Wi-Fi is connected, the MIGRATION wake lock is
 * registered. The lock is released once, when the whole migration completes.
 */
package com.ralrevio.bolt.service.migration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.migration.StdMigrationManager;
import com.ralrevio.support.migration.StdMigrationTask;
import com.ralrevio.support.migration.StdMigrationTask_Parse1_ParseLogOutIn;
import com.ralrevio.support.migration.StdMigrationTask_Parse2_CloudUser;
import com.ralrevio.support.migration.StdMigrationTask_Parse3_ShareSiteStatus;
import com.ralrevio.support.migration.StdMigrationTask_Parse4_Routes;
import com.ralrevio.support.migration.StdMigrationTask_Parse7_LogOut;

public class BMigrationManager extends StdMigrationManager {

    @NonNull
    private final static Logger L = new Logger("BMigrationManager");

    public BMigrationManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onMigrationComplete(int migrationProblems) {
        // The base completion handling runs first, then the count of remaining problems is logged.
        super.onMigrationComplete(migrationProblems);

        L.i("onMigrationComplete remaining", migrationProblems);

        // This is the only release of the MIGRATION lock. It runs whether or not any network task
        // ever took the lock.
        BWifiManager.get().deregisterWakeLock(BWifiWakeLock.MIGRATION);
    }

    @Override
    protected void onMigrationTaskStarted(@NonNull StdMigrationTask task) {
        super.onMigrationTaskStarted(task);

        // Tasks whose requiresNetwork returns false never touch the Wi-Fi manager.
        if (task.requiresNetwork()) {
            BWifiManager wifiManager = BWifiManager.get();

            if (wifiManager.isConnected()) {
                // This runs once for each network task that starts. A result of 1 is treated as
                // the expected outcome, and any other value is logged through its
                // BWifiWakeLockResult text.
                int result = wifiManager.registerWakeLock(BWifiWakeLock.MIGRATION);

                L.ie(result == 1, "onMigrationTaskStarted registerWakeLock returned unexpected", BWifiWakeLockResult.toString(result));
            } else {
                // No wake lock is taken on this path, and the task still goes ahead.
                L.e("onMigrationTaskStarted wifi is not connected, unexpected");
            }
        }
    }

    @Override
    protected void registerTasks(@NonNull Array<StdMigrationTask> migrationTasks) {
        // Calling the base first keeps its tasks ahead of these nine in the array.
        super.registerTasks(migrationTasks);

        migrationTasks.add(new BMigrationTask_15_SegmentSyncOnBoot());
        migrationTasks.add(new BMigrationTask_1_2());
        migrationTasks.add(new BMigrationTask_WifiCfg());
        migrationTasks.add(new BACMigrationTask_CruxDisplayCfg());
        migrationTasks.add(new StdMigrationTask_Parse1_ParseLogOutIn());
        migrationTasks.add(new StdMigrationTask_Parse2_CloudUser());
        migrationTasks.add(new StdMigrationTask_Parse3_ShareSiteStatus());
        migrationTasks.add(new StdMigrationTask_Parse4_Routes());
        migrationTasks.add(new StdMigrationTask_Parse7_LogOut());
    }
}
