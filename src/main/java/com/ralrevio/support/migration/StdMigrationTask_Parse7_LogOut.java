/*
 * Logs the current Parse user out and reports success when the logout finishes without an
 * exception. Any exception makes the task give up instead of retrying.
 */
package com.ralrevio.support.migration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.ralrevio.common.log.Logger;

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
        // This is the highest priority among the Parse tasks in this package; the others return
        // 101 to 104.
        return 107;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    @Override
    public void migrate(@NonNull final Context context, @NonNull final StdMigrationManager.StdMigrationCallback callback) {
        L.i(">> ParseUser logOutInBackground in migrate");

        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // A null exception is the only success signal; the callback carries nothing else.
                boolean success = e == null;
                L.ie(success, ">> ParseUser logOutInBackground in migrate", e);

                if (success) {
                    migrateSuccess(callback);
                } else {
                    migrateFailedGiveUp(callback);
                }
            }
        });
    }

}
