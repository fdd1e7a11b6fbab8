/*
 * Logs the current Parse user out as a migration step, with the outcome decided inside Parse's
 * asynchronous completion callback.
 */
package com.ralrevio.support.migration.el8;

import android.content.Context;
import android.support.annotation.NonNull;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.migration.StdMigrationManager;

/**
 * Log out
 */
public class StdMigrationTask_Parse7_LogOut extends StdMigrationTask_Parse {
    @NonNull
    private static final Logger L = new Logger("StdMigrationTask_Parse7_LogOut");

    @NonNull
    @Override
    protected String getKey() {
        return "StdMigrationTask_Parse7_LogOut";
    }

    @Override
    public int getPriority() {
        // Priority 107, against 104 for the route migration task.
        return 107;
    }

    @Override
    public boolean requiresNetwork() {
        // Logging out talks to the Parse server, so the task asks for network.
        return true;
    }

    @Override
    public void migrate(@NonNull Context context, @NonNull final StdMigrationManager.StdMigrationCallback callback) {
        L.i(">> ParseUser logOutInBackground in migrate");
        // logOutInBackground returns at once; the callback is reported only from done.
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException exception) {
                // A null exception means success; any exception ends the task with give-up, with
                // no retry.
                boolean success = (exception == null);
                L.ie(success, ">> ParseUser logOutInBackground in migrate", exception);
                if (success) {
                    migrateSuccess(callback);
                } else {
                    migrateFailedGiveUp(callback);
                }
            }
        });
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
