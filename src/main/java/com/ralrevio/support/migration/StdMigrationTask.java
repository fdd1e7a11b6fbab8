/*
 * Base type for one migration step. The manager reads the key, priority and network need to decide
 * when to run the step, calls migrate, and then waits for one completion through the callback,
 * which the protected helpers wrap.
 */
package com.ralrevio.support.migration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.support.migration.StdMigrationManager.StdMigrationCallback;
import com.ralrevio.support.migration.StdMigrationManager.StdMigrationTaskResult;

public abstract class StdMigrationTask {

    /**
     * Used as the preference key for the stored result and as the toString text; changing it makes
     * a finished task look new.
     */
    @NonNull
    protected abstract String getKey();

    /**
     * Lower values run first, and negative values may run before onAllStarted.
     */
    public abstract int getPriority();

    public abstract boolean requiresNetwork();

    /**
     * May finish asynchronously; the manager's chain stays running until the callback is invoked.
     */
    public abstract void migrate(@NonNull Context context, @NonNull StdMigrationCallback callback);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PROTECTED
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void migrateComplete(@NonNull StdMigrationCallback callback, @NonNull StdMigrationTaskResult result) {
        callback.onComplete(this, result);
    }

    protected void migrateFailedGiveUp(@NonNull StdMigrationCallback callback) {
        migrateComplete(callback, StdMigrationTaskResult.FAILED_GIVE_UP);
    }

    protected void migrateSuccess(@NonNull StdMigrationCallback callback) {
        migrateComplete(callback, StdMigrationTaskResult.SUCCESS);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return getKey();
    }
}
