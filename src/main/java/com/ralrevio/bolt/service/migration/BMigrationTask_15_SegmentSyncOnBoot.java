/*
 * A migration step that needs no network and has priority 0. It asks the segment manager to sync
 * segments and then reports success at once. Its key is the class-name tag.
 */
package com.ralrevio.bolt.service.migration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.common.log.Log;
import com.ralrevio.support.migration.StdMigrationManager;
import com.ralrevio.support.migration.StdMigrationTask;

public class BMigrationTask_15_SegmentSyncOnBoot extends StdMigrationTask {

    @NonNull
    private static final String TAG = "BMigrationTask_15_SegmentSyncOnBoot";

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @NonNull
    @Override
    protected String getKey() {
        return TAG;
    }

    @Override
    public void migrate(@NonNull Context context, @NonNull StdMigrationManager.StdMigrationCallback callback) {
        Log.v(TAG, "migrate syncing segments");

        BSegmentManager.get().syncSegments();

        // Success is reported as soon as syncSegments returns, without checking any result from
        // it.
        migrateSuccess(callback);
    }
}
